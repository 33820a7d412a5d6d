-- Cheyenne tables and lock routines used by the storage provider and the WebDAV locks.
CREATE TABLE IF NOT EXISTS gen_document (
  doc_id      numeric PRIMARY KEY,
  title       text,
  name        text,
  contenttype text,
  size        bigint
);
CREATE SEQUENCE IF NOT EXISTS gen_seq_doc_id;

CREATE SCHEMA IF NOT EXISTS gen_documents;
CREATE TABLE IF NOT EXISTS gen_documents.dav_lock (
  doc_id   integer PRIMARY KEY,
  username text
);

CREATE OR REPLACE FUNCTION gen_documents.set_lock(p_doc_id integer, p_username text) RETURNS integer AS $$
  INSERT INTO gen_documents.dav_lock (doc_id, username) VALUES (p_doc_id, p_username)
    ON CONFLICT (doc_id) DO UPDATE SET username = EXCLUDED.username;
  SELECT 0;
$$ LANGUAGE sql;

-- The user holding the lock, or null.
CREATE OR REPLACE FUNCTION gen_documents.get_lock(p_doc_id integer) RETURNS text AS $$
  SELECT username FROM gen_documents.dav_lock WHERE doc_id = p_doc_id;
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION gen_documents.remove_lock(p_doc_id integer) RETURNS integer AS $$
  DELETE FROM gen_documents.dav_lock WHERE doc_id = p_doc_id;
  SELECT 0;
$$ LANGUAGE sql;
