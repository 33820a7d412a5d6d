/*
 * Declares the storage contract of select, insert, update and delete over a FilesContainer, plus
 * getting and setting an identifier.
 */
package nl.veltetra.cheyenne.ChyStorageProvider.Docstore;

import nl.veltetra.cheyenne.ChyStorageProvider.FilesContainer;

public interface Storage {

    public FilesContainer select(FilesContainer container);
    public void insert(FilesContainer container);
    public void update(FilesContainer container);
    public void delete(FilesContainer container);

    public String getId();
    public void setId(String value);

}
