/*
 * Keeps documents in a directory tree under a configured base directory, where each stored
 * directory and file gets a random GUID as its disk name and a sidecar file with the same name
 * plus .properties holds its logical name (and, for files, its content type). Each public
 * operation first walks the slash-separated dirName of a FilesContainer segment by segment,
 * matching each segment against either the disk name or the sidecar's name property, then handles
 * each FileContainer in its files list. select reports file metadata or lists a directory,
 * insertAndUpdate creates missing directories and files and copies stream content in, and delete
 * removes data files together with their sidecars. Every entry passes failIfNoPermission before it
 * is read, written or deleted, and completed writes and deletions are reported through sendEvent.
 */
package nl.veltetra.cheyenne.ChyStorageProvider.Docstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.FilesContainer;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.RandomGUID;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

public class StorageFilesystem extends StorageAbstract implements Storage
{
	private static final long serialVersionUID = 1L;
	/** versiebeheer der source */
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";
/** Logger */
	private static Logger log4j = Log4jUtil.createLogger();
	/**
	 * Suffix of the sidecar metadata files; every lookup and listing skips names ending in it, so
	 * metadata is never returned as content.
	 */
	private final static String SUFFIX = ".properties";

	public StorageFilesystem(String id)
	{
		super(id);
	}

	/**
	 * Builds a new container rather than filling the given one, and returns whatever it has
	 * collected so far as soon as a directory segment or a requested entry cannot be found.
	 */
	public FilesContainer select(FilesContainer filesContainer)
	{
		if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' select " + filesContainer);

		// With no entries requested, "." is added, which findFileOrDirIn resolves to the directory
		// itself, so the call lists that directory.
		if (filesContainer.files.size() == 0)
		{
			FileContainer lFileContainer = new FileContainer();
			lFileContainer.setName(".");
			filesContainer.files.add(lFileContainer);
		}

		File lBaseDir = getBaseDir();

		// maak een lege filescontainer die we terugsturen
		FilesContainer lFilesContainerResult = new FilesContainer();

		File lFilesDir = lBaseDir;
		// String.split drops trailing empty strings, so "/a/b" gives "", "a", "b"; the leading
		// empty segment becomes "." and stays in the base directory, and "" alone resolves to the
		// base directory.
		for (String lDirName : filesContainer.dirName.split("/"))
		{
			if (lDirName.length() == 0)
			{
				lDirName = ".";
			}
			lFilesDir = findDirIn(lFilesDir, lDirName);
			if (lFilesDir == null)
			{
				// lege filescontainer returnen
				return lFilesContainerResult;
			}
		}

		if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' FilesDir=" + lFilesDir.getAbsolutePath());

		for (FileContainer lFileContainer : filesContainer.files)
		{
			if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' selecting " + lFileContainer);

			// An entry matches by disk name or by the name stored in its sidecar, and may be
			// either a file or a directory.
			File lFile = findFileOrDirIn(lFilesDir, lFileContainer.getName());
			if (lFile == null)
			{
				// lege filescontainer returnen
				return lFilesContainerResult;
			}

			if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' File=" + lFile.getAbsolutePath());

			// The permission check comes after the lookup, so an unknown entry ends the call
			// before any check, and a denied one is checked before anything about it is added.
			failIfNoPermission(PermissionValidator.READ_ACTION, filesContainer, lFileContainer);

			if (lFile.isFile())
			{
				if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' is-a-file " + lFile.getAbsolutePath());

				// dirName is set for each entry, so with several entries the last one processed
				// decides it.
				lFilesContainerResult.dirName = filesContainer.dirName;

				FileContainer lFileContainerResult = new FileContainer();
				lFileContainerResult.setName(getFileOrDirName(lFile));
				lFileContainerResult.setSize(lFile.length());
				lFileContainerResult.setContentType(getFileContentType(lFile));
				lFileContainerResult.setLocalPathName(lFile.getAbsolutePath());

				lFilesContainerResult.files.add(lFileContainerResult);

			}
			else
			{
				if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' is-a-directory " + lFile.getAbsolutePath());

				// Joins without doubling the slash: dirName "/" and entry "docs" give "/docs",
				// while dirName "/a" with the implied "." gives "/a/.".
				lFilesContainerResult.dirName = filesContainer.dirName + (filesContainer.dirName.endsWith("/") ? "" : "/") + lFileContainer.getName();

				for (File lFileResult : lFile.listFiles())
				{
					if (lFileResult.getName().endsWith(SUFFIX)) continue;

					if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' FileResult=" + lFileResult.getAbsolutePath());

					FileContainer lFileContainerResult = new FileContainer();
					// Children are reported by the logical name from their sidecar, with a
					// trailing "/" marking directories.
					lFileContainerResult.setName(getFileOrDirName(lFileResult) + (lFileResult.isDirectory() ? "/" : ""));

					lFilesContainerResult.files.add(lFileContainerResult);
				}
				if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' number of files =" + lFilesContainerResult.files.size());
			}
		}
		return lFilesContainerResult;
	}

	/**
	 * Shared by insert and update; the event argument only decides which event is sent after each
	 * file is written.
	 */
	public void insertAndUpdate(FilesContainer filesContainer, String event)
	{
		if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' inserting " + filesContainer);

		File lBaseDir = getBaseDir();

		File lFilesDir = lBaseDir;
		// Missing segments are created on the way, each as a new GUID-named directory with a
		// sidecar holding the segment as its name.
		for (String lDirName : StringUtil.tokenizeDelimitedToArray(filesContainer.dirName, "/"))
		{
			lFilesDir = findOrCreateDirIn(lFilesDir, lDirName);
		}

		if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' FilesDir=" + lFilesDir.getAbsolutePath() + "' numberOfFiles=" + filesContainer.files.size());

		for (FileContainer lFileContainer : filesContainer.files)
		{
			// The caller's name is kept as the original name before the optional replacement below
			// changes the name.
			lFileContainer.setOriginalName(lFileContainer.getName());

			// The setting is read again for every file; when true, the name becomes a fresh GUID,
			// so the lookup below searches for that GUID and the sidecar of a newly created file
			// records the GUID as its name.
			if (StringUtil.equalsTrueInSomeForm(ConfigurationProperties.get().get2(this, getId()+".obfuscateFilename")))
			{
				RandomGUID guid = new RandomGUID();
				lFileContainer.setName(guid.toString());
				if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' obfuscateFilename: " + lFileContainer.getOriginalName() + " -> " + lFileContainer.getName());
			}
			if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' inserting " + lFileContainer);

			failIfNoPermission(PermissionValidator.WRITE_ACTION, filesContainer, lFileContainer);

			File lFile = findFileIn(lFilesDir, lFileContainer.getName());
			if (lFile == null)
			{
				// createFileIn writes only the sidecar; the data file itself comes into being when
				// the output stream below opens it.
				lFile = createFileIn(lFilesDir, lFileContainer);
			}

			if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' File=" + lFileContainer.getName() + "' In=" + lFile.getAbsolutePath());

			if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' creating or updating file " + lFile.getAbsolutePath());

			FileOutputStream lFileOutputStream = null;
			try
			{
				lFileOutputStream = new FileOutputStream(lFile);
				IOUtil.copy(lFileContainer.getInputStream(),lFileOutputStream);
				// The event is sent only after the whole stream has been copied.
				sendEvent(event, filesContainer, lFileContainer);
			}
			catch (FileNotFoundException e)
			{
				// On a failed open or copy both the data file and its sidecar are removed,
				// including an entry that existed before this call.
				deleteFile(lFile);
				throw new IllegalArgumentException(e);
			}
			catch (IOException e)
			{
				deleteFile(lFile);
				throw new IllegalArgumentException(e);
			}
			finally
			{
				IOUtil.close(lFileOutputStream);
			}
		}
	}

	public void insert(FilesContainer filesContainer)
	{
		if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' insert");

		insertAndUpdate(filesContainer, PermissionValidator.INSERT_EVENT);
	}

	public void update(FilesContainer filesContainer)
	{
		if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' update");

		insertAndUpdate(filesContainer, PermissionValidator.UPDATE_EVENT);
	}

	/**
	 * Unlike select, an unresolvable directory segment is an error here, while requested entries
	 * that are not found are skipped without a permission check or event.
	 */
	public void delete(FilesContainer filesContainer)
	{
		if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' delete " + filesContainer);

		File lBaseDir = getBaseDir();

		File lFilesDir = lBaseDir;
		for (String lDirName : filesContainer.dirName.split("/"))
		{
			if (lDirName.length() == 0)
			{
				lDirName = ".";
			}
			lFilesDir = findDirIn(lFilesDir, lDirName);
			if (lFilesDir == null)
			{
				throw new IllegalArgumentException("Directory does not exist");
			}
		}

		if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' FilesDir=" + lFilesDir.getAbsolutePath());

		for (FileContainer lFileContainer : filesContainer.files)
		{
			if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' deleting " + lFileContainer);

			File lFile = findFileIn(lFilesDir, lFileContainer.getName());
			if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' File=" + lFileContainer.getName() + "' In=" + (lFile == null ? null : lFile.getAbsolutePath()));

			if (lFile == null)
			{
				continue;
			}

			failIfNoPermission(PermissionValidator.DELETE_ACTION, filesContainer, lFileContainer);

			if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' deleting file " + lFile.getAbsolutePath());
			deleteFile(lFile);
			sendEvent(PermissionValidator.DELETE_EVENT, filesContainer, lFileContainer);
		}
	}

	// ************************************************************
	//     H E L P E R S
	// ************************************************************
	
	private File getBaseDir()
	{
		// The base directory is read from configuration on every call and created with its parents
		// when absent.
		File lBaseDir = new File(ConfigurationProperties.get().get2(this, getId()+".basedir"));

		if (!lBaseDir.exists())
		{
			lBaseDir.mkdirs();
		}
		if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' BaseDir=" + lBaseDir.getAbsolutePath());

		return lBaseDir;
	}

	// ************************************************************
	//     L E V E L   O F   D I R E C T O R I E S
	// ************************************************************

	private File findDirIn(File dir, String name)
	{
		// "." means the directory itself, which lets leading or doubled slashes in a dirName
		// resolve to the current level.
		if (".".equals(name)) return dir;

		try
		{
			for (File lFile : dir.listFiles())
			{
				if (lFile.getName().endsWith(SUFFIX)) continue;

				if (lFile.isDirectory())
				{
					// A disk-name match wins before the sidecar of that directory is read;
					// directories without a sidecar can only match by disk name.
					if (lFile.getName().equals(name))
						return lFile;
					if (!new File(lFile.getAbsolutePath()+SUFFIX).exists()) continue;
					Properties lProperties = new Properties();
					FileInputStream lPropFile = new FileInputStream(lFile.getAbsolutePath()+SUFFIX);
					lProperties.load(lPropFile);
					lPropFile.close();
					if (name.equals(lProperties.getProperty("name"))) return lFile;
				}
			}
			// null means not found; callers treat it as an absent directory, and read errors below
			// give the same result after being logged.
			return null;
		}
		catch (FileNotFoundException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
		catch (IOException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
	}

	/**
	 * The directory gets a GUID name and the requested name is kept only in its sidecar; any I/O
	 * failure is rethrown as IllegalArgumentException.
	 */
	private File createDirIn(File dir, String name)
	{
		try
		{
			RandomGUID lUid = new RandomGUID();
			String lName = lUid.toString();

			File lFile = new File(dir, lName);
			lFile.mkdir();

			if (log4j.isDebugEnabled()) log4j.debug("storage '" + getId() + "' Dir=" + name + "' In=" + lFile.getAbsolutePath());

			Properties lProperties = new Properties();
			lProperties.setProperty("name", name);
			try (FileOutputStream lPropFile = new FileOutputStream(lFile.getAbsolutePath()+SUFFIX))
			{
				lProperties.store(lPropFile, "");
			}

			return lFile;
		}
		catch (FileNotFoundException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			throw new IllegalArgumentException(e);
		}
		catch (IOException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Lookup by disk or logical name first, so repeated inserts into the same path reuse the
	 * directory instead of creating another GUID directory.
	 */
	private File findOrCreateDirIn(File dir, String name)
	{
		File lFile = findDirIn(dir, name);
		if (lFile != null)
		{
			return lFile;
		}
		lFile = createDirIn(dir, name);
		return lFile;
	}

	/**
	 * Only regular files match, so a directory with the requested name is never returned here.
	 */
	private File findFileIn(File dir, String name)
	{
		try
		{
			for (File lFile : dir.listFiles())
			{
				if (lFile.getName().endsWith(SUFFIX)) continue;

				if (lFile.isFile())
				{
					if (lFile.getName().equals(name))
						return lFile;
					if (!new File(lFile.getAbsolutePath()+SUFFIX).exists()) continue;
					Properties lProperties = new Properties();
					FileInputStream lPropFile = new FileInputStream(lFile.getAbsolutePath()+SUFFIX);
					lProperties.load(lPropFile);
					lPropFile.close();
					if (name.equals(lProperties.getProperty("name"))) return lFile;
				}
			}
			return null;
		}
		catch (FileNotFoundException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
		catch (IOException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
	}

	/**
	 * Removes the data file and its sidecar, each only when it exists, so it can also clean up
	 * after a write that created only the sidecar.
	 */
	private void deleteFile(File file)
	{
		if (file.exists())
		{
			file.delete();
		}

		File lFile = new File(file.getAbsolutePath() + SUFFIX);
		if (lFile.exists())
		{
			lFile.delete();
		}
	}

	/**
	 * Returns the path of a data file that does not exist yet; only its sidecar, holding name and
	 * contentType, is written here.
	 */
	private File createFileIn(File dir, FileContainer fileContainer)
	{
		try
		{
			RandomGUID lUid = new RandomGUID();
			String lName = lUid.toString();

			File lFile = new File(dir, lName);

			Properties lProperties = new Properties();
			lProperties.setProperty("name", fileContainer.getName());
			lProperties.setProperty("contentType", fileContainer.getContentType());
			try (FileOutputStream lPropFile = new FileOutputStream(lFile.getAbsolutePath() + SUFFIX))
			{
				lProperties.store(lPropFile, "");
			}

			return lFile;
		}
		catch (FileNotFoundException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			throw new IllegalArgumentException(e);
		}
		catch (IOException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Same matching as findDirIn, but any entry type qualifies, so select can return either a file
	 * or a directory.
	 */
	private File findFileOrDirIn(File dir, String name)
	{
		if (".".equals(name)) return dir;

		try
		{
			for (File lFile : dir.listFiles())
			{
				if (lFile.getName().endsWith(SUFFIX)) continue;

				if (lFile.getName().equals(name))
					return lFile;
				if (!new File(lFile.getAbsolutePath()+SUFFIX).exists()) continue;
				Properties lProperties = new Properties();
				FileInputStream lPropFile = new FileInputStream(lFile.getAbsolutePath()+SUFFIX);
				lProperties.load(lPropFile);
				lPropFile.close();
				if (name.equals(lProperties.getProperty("name"))) return lFile;
			}
			return null;
		}
		catch (FileNotFoundException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
		catch (IOException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
	}

	/**
	 * Returns the sidecar's name property, or null when the sidecar is missing, unreadable or has
	 * no name entry.
	 */
	private String getFileOrDirName(File file)
	{
		try
		{
			Properties lProperties = new Properties();
			FileInputStream lPropFile = new FileInputStream(file.getAbsolutePath()+SUFFIX);
			lProperties.load(lPropFile);
			lPropFile.close();
			return lProperties.getProperty("name");
		}
		catch (FileNotFoundException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
		catch (IOException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
	}

	/**
	 * Reads the same sidecar as getFileOrDirName, with the same null results, and returns the
	 * contentType property.
	 */
	private String getFileContentType(File file)
	{
		try
		{
			Properties lProperties = new Properties();
			FileInputStream lPropFile = new FileInputStream(file.getAbsolutePath()+SUFFIX);
			lProperties.load(lPropFile);
			lPropFile.close();
			return lProperties.getProperty("contentType");
		}
		catch (FileNotFoundException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
		catch (IOException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			return null;
		}
	}
}
