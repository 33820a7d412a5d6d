package nl.veltetra.cheyenne.ChyStorageProvider.Handlers;

import java.io.InputStream;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.StorageProviderException;
import nl.zenvaro.util.Properties;

/**
 * A StorageHandler is an interface to an implementation which can store files in a storage medium.
 * Current implementations are supported for disk and XAMspace.
 * 
 * 
 */
public interface StorageHandler {
	/**
	 * Initalize a storage handler
	 * 
	 * @param settings
	 *          The {@link Properties} object with the required initiation settings
	 */
	public void init(final Properties settings);

	/**
	 * Create an entry in the Storage medium.
	 * 
	 * @param pInput
	 *          An {@link InputStream} with the content of the file
	 * @param pName
	 *          The name of the file
	 * @param pContentType
	 *          The content type
	 * @return An {@link FileContainer} describing (and addressing) the stored file.
	 * 
	 * @throws StorageProviderException
	 */
	public FileContainer create(final InputStream pInput, final String pName, final String pContentType)
			throws StorageProviderException;

	/**
	 * Return a {@link FileContainer} describing the file belonging to <code>pStorageId</code>
	 * 
	 * @param pStorageId
	 *          The identifier with which the file can be found in the storage medium
	 * @return A {@link FileContainer} describing the file
	 * 
	 *         TODO Define exception!
	 */
	public FileContainer read(final String pStorageId);

	/**
	 * @return The maximum file size in bytes
	 */
	public long getMaxFileSize();

	/**
	 * @return The maximum offline memory size in bytes
	 */
	public long getMaxMemSize();

}
