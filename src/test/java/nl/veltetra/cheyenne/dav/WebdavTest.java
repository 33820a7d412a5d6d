/*
 * Runs the everyday WebDAV client jobs end to end against the server through ChyServer.send:
 * MKCOL, PROPFIND and GET listings, PUT and GET of bytes, MOVE of a document and of a folder, and
 * DELETE. Each test works in its own top-level folder made with MKCOL. Each test checks both the
 * status codes (201 created, 207 multi-status, 204 deleted, 404 gone) and the content that
 * follows.
 */
package nl.veltetra.cheyenne.dav;

import static nl.veltetra.cheyenne.ChyServer.send;

import nl.veltetra.cheyenne.ChyServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * WebDAV jobs over HTTP, as a client does them: browse, upload and download, create folder, move,
 * delete.
 */
class WebdavTest {

	/**
	 * Every test except the spaced-name one acts as this user.
	 */
	private static final String USER = "jan";

	@Test
	void mkcolThenPropfindAndGetListTheFolder() throws Exception {
		assertEquals(201, send("MKCOL", "/webdav/Browse", USER, null).statusCode());
		assertEquals(201, send("PUT", "/webdav/Browse/note.txt", USER, "note").statusCode());

		// Depth 1 lists the WebDAV root and its children. Hrefs carry the /chy context path, so
		// folder Browse appears as /chy/webdav/Browse/.
		HttpResponse<String> lListing = send("PROPFIND", "/webdav/", USER, null, "Depth", "1");
		assertEquals(207, lListing.statusCode());
		assertTrue(lListing.body().contains("<d:href>/chy/webdav/Browse/</d:href>"), lListing.body());

		String lPage = send("GET", "/webdav/Browse/", USER, null).body();
		// A GET on a folder path ending in a slash answers an HTML page that links each child by
		// its relative name.
		assertTrue(lPage.contains("<a href='note.txt'>"), lPage);
	}

	@Test
	void putThenGetGivesTheBytesBackAndASecondPutReplacesThem() throws Exception {
		send("MKCOL", "/webdav/Upload", USER, null);
		assertEquals(201, send("PUT", "/webdav/Upload/a.txt", USER, "hello world\n").statusCode());
		assertEquals("hello world\n", send("GET", "/webdav/Upload/a.txt", USER, null).body());
		String lProps = send("PROPFIND", "/webdav/Upload/a.txt", USER, null, "Depth", "0").body();
		// The length counts bytes: "hello world\n" is 11 characters plus the newline, which gives
		// 12.
		assertTrue(lProps.contains("<d:getcontentlength>12</d:getcontentlength>"), lProps);

		// A second PUT to an existing document replaces its content; this test does not check that
		// PUT's status.
		send("PUT", "/webdav/Upload/a.txt", USER, "second version");
		assertEquals("second version", send("GET", "/webdav/Upload/a.txt", USER, null).body());
	}

	@Test
	void aUserWhoseNameHasASpaceUploadsAndDownloads() throws Exception {
		// A user name that contains spaces must still be able to create, write and read.
		assertEquals(201, send("MKCOL", "/webdav/Spaced", "jan de vries", null).statusCode());
		assertEquals(201, send("PUT", "/webdav/Spaced/a.txt", "jan de vries", "spaced").statusCode());
		assertEquals("spaced", send("GET", "/webdav/Spaced/a.txt", "jan de vries", null).body());
	}

	@Test
	void moveRenamesADocumentAndMovesAFolder() throws Exception {
		send("MKCOL", "/webdav/Move", USER, null);
		send("MKCOL", "/webdav/Move/Sub", USER, null);
		send("MKCOL", "/webdav/Target", USER, null);
		send("PUT", "/webdav/Move/Sub/a.txt", USER, "moved");

		// The Destination header takes an absolute URL, so it is built on ChyServer.base().
		assertEquals(201, send("MOVE", "/webdav/Move/Sub/a.txt", USER, null, "Destination", ChyServer.base() + ("/webdav/Move/Sub/b.txt")).statusCode());
		assertEquals(404, send("GET", "/webdav/Move/Sub/a.txt", USER, null).statusCode());
		// The folder is also renamed: Sub becomes Moved inside Target, and the b.txt renamed above
		// moves with it.
		assertEquals(201, send("MOVE", "/webdav/Move/Sub/", USER, null, "Destination", ChyServer.base() + ("/webdav/Target/Moved")).statusCode());

		assertEquals("moved", send("GET", "/webdav/Target/Moved/b.txt", USER, null).body());
		// After the folder move, the listing of Move no longer mentions Sub.
		assertFalse(send("GET", "/webdav/Move/", USER, null).body().contains("Sub"));
	}

	@Test
	void deleteRemovesADocumentAndAFolder() throws Exception {
		send("MKCOL", "/webdav/Delete", USER, null);
		send("MKCOL", "/webdav/Delete/Sub", USER, null);
		send("PUT", "/webdav/Delete/a.txt", USER, "gone");

		assertEquals(204, send("DELETE", "/webdav/Delete/a.txt", USER, null).statusCode());
		assertEquals(204, send("DELETE", "/webdav/Delete/Sub/", USER, null).statusCode());

		assertEquals(404, send("GET", "/webdav/Delete/a.txt", USER, null).statusCode());
		// The removed folder is checked with PROPFIND at Depth 0, which answers 404 once the
		// folder is gone.
		assertEquals(404, send("PROPFIND", "/webdav/Delete/Sub/", USER, null, "Depth", "0").statusCode());
	}
}
