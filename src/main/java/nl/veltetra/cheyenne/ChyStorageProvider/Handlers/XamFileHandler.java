/*
 * Describes files found in a two-level directory tree under the path set by init, which has to run
 * first because determinePath builds every path from that base. read hands the storage id to
 * getMeta, which resolves it through determinePath and, for an existing regular file, fills a
 * FileContainer from the file itself.
 */
package nl.veltetra.cheyenne.ChyStorageProvider.Handlers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.Properties;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * A StorageHandler for a XAM repository.
 * 
 *
 */
public class XamFileHandler implements StorageHandler {
	private static Logger log4j = Log4jUtil
			.createLogger();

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
		log4j.info("XamFileHandler init");
		this.iSettings = pSettings;
		log4j.info("Settings" + this.iSettings);
		this.iBasePath = this.iSettings.getProperty("path");
		this.iType = this.iSettings.getProperty("type");

		// Long.parseLong also throws NumberFormatException on null, so an absent or malformed
		// "maxfilesize" keeps the 51200-byte default; "maxmemsize" below falls back to 4096 the
		// same way.
		try {
			this.iMaxFileSize = Long.parseLong(this.iSettings
					.getProperty("maxfilesize"));
		} catch (NumberFormatException nfe) {
		}
		;

		try {
			this.iMaxMemSize = Long.parseLong(this.iSettings
					.getProperty("maxmemsize"));
		} catch (NumberFormatException nfe) {
		}
		;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * nl.veltetra.cheyenne.ChyStorageProvider.Handlers.StorageHandler
	 * #create(java.io.InputStream, java.lang.String, java.lang.String)
	 */
	public FileContainer create(final InputStream pInput, final String pName,
			final String pContentType) {
		log4j.info("create called: name=" + pName);
		FileContainer lFileCont = null;
		log4j.info("create returns" + lFileCont);
		return lFileCont;
	}

	private FileContainer getMeta(final String pStorageId) {
		log4j.info("getMeta called: pStorageId=" + pStorageId);
		final FileContainer lFileCont = new FileContainer();
		// Ids that filter to fewer than three characters or resolve outside their directory throw
		// IllegalArgumentException here, and getMeta does not catch it, so read passes it on.
		final File lFile = this.determinePath(pStorageId);
		log4j.debug("lFile=" + lFile.getAbsolutePath());
		// Anything that is not an existing regular file, a directory included, yields null rather
		// than an empty container.
		if (lFile.exists() && lFile.isFile()) {
			// No sidecar is read, so the content type is fixed and the name is the file's own name
			// on disk.
			lFileCont.setContentType("text/plain");
			lFileCont.setName(lFile.getName());
			lFileCont.setSize(lFile.length());
			lFileCont.setLocalPathName(lFile.getAbsolutePath());
			lFileCont.setStorageId(pStorageId);

			log4j.info("getMeta returns: " + lFileCont);
			return lFileCont;
		}
		return null;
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
		final FileContainer lFileCont = this.getMeta(pStorageId);
		log4j.info("read returns: " + lFileCont);
		return lFileCont;
	}

	private String determineFilenameEssence(final String filename) {
		return StringUtil.filter(filename.toLowerCase(),
				"abcdefghijklmnopqrtsuvwxyz1234567890");
	}

	/**
	 * An id whose filtered lowercase essence is "xyz9" maps to <base>/x/y/<id as given>; the
	 * canonical-path check then rejects any id, such as "../xyz", that would resolve outside
	 * <base>/x/y, here to <base>/x/xyz.
	 */
	private File determinePath(final String filename) {
		final String lFilenameEssence = this.determineFilenameEssence(filename);

		if (lFilenameEssence.length() < 3) {
			throw new IllegalArgumentException(
					"Filename essenence length must be >= 3: " + filename);
		}

		final String lDirname = this.iBasePath + File.separator
				+ lFilenameEssence.substring(0, 1) + File.separator
				+ lFilenameEssence.substring(1, 2);
		final String lPathname = lDirname + File.separator + filename;
		final File lPath = new File(lPathname);

		try {
			final String lDirPath = new File(lDirname).getCanonicalPath()
					+ File.separator;
			if (!lPath.getCanonicalPath().startsWith(lDirPath)) {
				throw new IllegalArgumentException(
						"Filename must stay inside the storage path: " + filename);
			}
		} catch (IOException ioe) {
			throw new IllegalArgumentException("Invalid filename: " + filename,
					ioe);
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
		return iMaxFileSize;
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
