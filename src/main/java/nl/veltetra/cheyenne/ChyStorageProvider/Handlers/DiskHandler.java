/*
 * Stores uploaded content on local disk under a base directory taken from init, which must run
 * before create or read because determinePath builds every path from that base. create has
 * storeMeta pick a random GUID as storage id, map it to a file two directory levels deep and write
 * a name and content-type sidecar beside it; create then copies the input stream into that file.
 * read goes through getMeta, which maps the same id to the same path and rebuilds a FileContainer
 * from the sidecar and the data file's length.
 */
package nl.veltetra.cheyenne.ChyStorageProvider.Handlers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.StorageProviderException;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.Properties;
import nl.zenvaro.util.RandomGUID;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * A StorageHandler for a local disk.
 * 
 * 
 */
public class DiskHandler implements StorageHandler {
	private static Logger log4j = Log4jUtil.createLogger();

	private static final String SUFFIX = ".properties";

	private static final String STORAGE_SEPP = ":";

	private Properties iSettings = null;

	private String iBasePath = null;

	private String iType = null;

	private long iMaxFileSize = 50 * 1024;

	private long iMaxMemSize = 4 * 1024;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * nl.veltetra.cheyenne.ChyStorageProvider.Handlers.StorageHandler
	 * #init(nl.zenvaro.util.Properties)
	 */
	public void init(final Properties pSettings) {
		log4j.info("DiskHandler init");
		this.iSettings = pSettings;
		log4j.info("Settings" + iSettings);
		this.iBasePath = this.iSettings.getProperty("path");
		this.iType = this.iSettings.getProperty("type");

		// Long.parseLong throws NumberFormatException on null as well as on malformed text, so an
		// absent or bad "maxfilesize" keeps the 50 * 1024 = 51200-byte default.
		try {
			this.iMaxFileSize = Long.parseLong(this.iSettings.getProperty("maxfilesize"));
		}
		catch (NumberFormatException nfe) {};

		// The memory limit falls back the same way, staying at 4 * 1024 = 4096 bytes unless a
		// valid number is configured.
		try {
			this.iMaxMemSize = Long.parseLong(this.iSettings.getProperty("maxmemsize"));
		}
		catch (NumberFormatException nfe) {};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * nl.veltetra.cheyenne.ChyStorageProvider.Handlers.StorageHandler
	 * #create(java.io.InputStream, java.lang.String, java.lang.String)
	 */
	public FileContainer create(final InputStream pInput, final String pName, final String pContentType)
			throws StorageProviderException {
		log4j.info("create called: name=" + pName);
		final FileContainer lFileCont = new FileContainer();
		FileOutputStream lOut = null;
		lFileCont.setContentType(pContentType);
		lFileCont.setName(pName);
		// storeMeta has to run first: it assigns the storage id and local path to lFileCont and
		// creates the parent directories, so the data file can only be opened after it returns.
		final File lFile = storeMeta(this.iBasePath, lFileCont);

		if (lFile != null) {
			try {
				lOut = new FileOutputStream(lFile);
				// The byte count returned by the copy becomes the container's size; lOut is closed
				// in finally even when the copy fails, while pInput is left for the caller.
				final long bytes = IOUtil.copy(pInput, lOut);
				lFileCont.setSize(bytes);
			}
			catch (FileNotFoundException fnf) {
				log4j.error("Could not create " + pName, fnf);
				throw new StorageProviderException("Could not create " + pName, fnf);
			}
			catch (IOException ioe) {
				log4j.error("Could not create " + pName, ioe);
				throw new StorageProviderException("Could not create " + pName, ioe);
			}
			finally {
				IOUtil.close(lOut);
			}

		}

		log4j.info("create returns" + lFileCont);
		return lFileCont;
	}

	/**
	 * Throws StorageProviderException on any I/O failure, so create stores nothing.
	 */
	private File storeMeta(final String pPath, final FileContainer pFileContainer) throws StorageProviderException {
		log4j.info("storeMeta called: path=" + pPath + ", fileContainer=" + pFileContainer);
		// A fresh GUID is the storage id, so two uploads with the same name get separate files,
		// and its characters also pick the two directory levels in determinePath.
		final String lName = new RandomGUID().toString();
		final File lFile = this.determinePath(lName);
		OutputStream lPropFile = null;

		try {
			final File lParent = lFile.getParentFile();
			lParent.mkdirs();
			// The sidecar sits beside the data file under the same absolute path plus
			// ".properties", which is how getMeta finds it again from the storage id alone.
			lPropFile = new FileOutputStream(lFile.getAbsolutePath() + SUFFIX);
			final Properties lProperties = new Properties();

			pFileContainer.setStorageId(lName);
			pFileContainer.setLocalPathName(lFile.getAbsolutePath());
			lProperties.setProperty("name", pFileContainer.getName());
			lProperties.setProperty("contentType", pFileContainer.getContentType());
			lProperties.store(lPropFile, "");

			log4j.info("storeMeta returns");
			return lFile;
		}
		catch (final FileNotFoundException fnfe) {
			log4j.error(ExceptionUtil.describe(fnfe));
			throw new StorageProviderException("Could not create " + pFileContainer.getName(), fnfe);
		}
		catch (final IOException ie) {
			log4j.error(ExceptionUtil.describe(ie));
			throw new StorageProviderException("Could not create " + pFileContainer.getName(), ie);
		}
		finally {
			IOUtil.close(lPropFile);
		}
	}

	private FileContainer getMeta(final String pStorageId) {
		log4j.info("getMeta called: pStorageId=" + pStorageId);
		final FileContainer lFileCont = new FileContainer();
		final File lFile = this.determinePath(pStorageId);
		final File lProp = new File(lFile.getAbsoluteFile() + SUFFIX);
		FileInputStream lPropFile = null;

		try {
			// Without a sidecar the method falls through and returns an empty FileContainer rather
			// than null; null comes back only when opening or reading the sidecar fails.
			if ((lProp.exists()) && (lProp.isFile())) {
				final Properties lProperties = new Properties();
				lPropFile = new FileInputStream(lProp);
				lProperties.load(lPropFile);
				lPropFile.close();
				lFileCont.setContentType(lProperties.getProperty("contentType"));
				lFileCont.setName(lProperties.getProperty("name"));
				// Size comes from the data file on disk, not the sidecar; File.length gives 0 if
				// that file is missing.
				lFileCont.setSize(lFile.length());
				lFileCont.setLocalPathName(lFile.getAbsolutePath());
				lFileCont.setStorageId(pStorageId);
			}
		}
		catch (final FileNotFoundException fnfe) {
			log4j.error(ExceptionUtil.describe(fnfe));
			return null;
		}
		catch (final IOException ie) {
			log4j.error(ExceptionUtil.describe(ie));
			return null;
		}
		finally {
			IOUtil.close(lPropFile);
		}
		log4j.info("getMeta returns: " + lFileCont);
		return lFileCont;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * nl.veltetra.cheyenne.ChyStorageProvider.Handlers.StorageHandler
	 * #read(java.lang.String)
	 */
	public FileContainer read(final String pStorageId) {
		log4j.info("read called: pStorageId=" + pStorageId);
		// determinePath can throw IllegalArgumentException for an id that is too short or resolves
		// outside its directory, and it reaches the caller unchanged.
		final FileContainer lFileCont = this.getMeta(pStorageId);
		log4j.info("read returns: " + lFileCont);
		return lFileCont;
	}

	private String determineFilenameEssence(final String filename) {
		// The lowercased name is passed through StringUtil.filter with lowercase letters and
		// digits; only the result's length and first two characters are used, and the stored file
		// keeps the unfiltered name.
		return StringUtil.filter(filename.toLowerCase(), "abcdefghijklmnopqrtsuvwxyz1234567890");
	}

	private File determinePath(final String filename) {
		final String lFilenameEssence = this.determineFilenameEssence(filename);

		// Requiring three filtered characters guarantees that both substring calls below have a
		// character to take.
		if (lFilenameEssence.length() < 3) {
			throw new IllegalArgumentException("Filename essenence length must be >= 3: " + filename);
		}

		// For an essence of "abc123" the directory becomes <base>/a/b and the file
		// <base>/a/b/<name as given>.
		final String lDirname = this.iBasePath + File.separator + lFilenameEssence.substring(0, 1) + File.separator
				+ lFilenameEssence.substring(1, 2);
		final String lPathname = lDirname + File.separator + filename;
		final File lPath = new File(lPathname);

		try {
			// Comparing canonical paths rejects names that leave the directory: "../abc" filters
			// to "abc", resolves to <base>/a/abc and fails the prefix test against <base>/a/b/;
			// the trailing separator keeps a sibling such as <base>/a/bx from matching.
			final String lDirPath = new File(lDirname).getCanonicalPath() + File.separator;
			if (!lPath.getCanonicalPath().startsWith(lDirPath)) {
				throw new IllegalArgumentException("Filename must stay inside the storage path: " + filename);
			}
		}
		catch (IOException ioe) {
			throw new IllegalArgumentException("Invalid filename: " + filename, ioe);
		}
		return lPath;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * nl.veltetra.cheyenne.ChyStorageProvider.Handlers.StorageHandler
	 * #getMaxFileSize()
	 */

	/**
	 * @return the maxFileSize
	 */

	public long getMaxFileSize() {
		return this.iMaxFileSize;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * nl.veltetra.cheyenne.ChyStorageProvider.Handlers.StorageHandler
	 * #getMaxMemSize()
	 */
	public long getMaxMemSize() {
		return this.iMaxMemSize;
	}
}
