package nl.veltetra.cheyenne.ChyStorageProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.ObjectUtil;

import org.apache.log4j.Logger;

/**
 * Dialog component that loads, saves or deletes a text document through StorageProvider and writes
 * the results into dialog variables prefixed with the id property.
 */
public class CheyenneHelper {
    private static Logger log4j = Log4jUtil.createLogger();
	private StringBuilder iData = null;
	public static final String ACTION_LOAD = "load";
	public static final String ACTION_SAVE = "save";
	public static final String ACTION_DELETE = "delete";
	

	/**
	 * This property represents Attribute id.
	 */
	private String iId = null;
	/**
	 * Gets the value of the id property
	 * @return the value
	 */
	public String getId() {
		return this.iId;
	}
	/**
	 * Sets the value of the id property.
	 * @param pId The value to set.
	 */
	public void setId(String pId) {
		this.iId = pId;
	}
	/**
	 * This property represents the action (load, save or delete).
	 */
	private String iAction = null;
	/**
	 * Gets the value of the action property
	 * @return the value
	 */
	public String getAction() {
		return this.iAction;
	}

	public void start() {
		
	}

	/**
	 * Sets the value of the action property.
	 * @param value The value to set.
	 */
	public void setAction(String value) {
		// Accepts only the three ACTION constants; null and any other value throw, so a rejected
		// value leaves the previous action in place.
		if (ObjectUtil.equals(value,ACTION_LOAD)
			||ObjectUtil.equals(value,ACTION_SAVE)||ObjectUtil.equals(value,ACTION_DELETE)) {
		this.iAction = value; 
		return;
		}
		throw new IllegalArgumentException("Only load or save or delete allowed");

	}
	/**
	 * This property represents Dialog.
	 */
	private Dialog iDialog = null;
	/**
	 * Gets the value of the dialog property
	 * @return the value
	 */
	public Dialog getDialog()  {
		return this.iDialog;
	}
	/**
	 * Sets the value of the dialog property.
	 * @param pDialog The value to set.
	 */
	public void setDialog(Dialog pDialog)  {
		iDialog = pDialog;
	}

	/**
	 * Trims surrounding whitespace; null is kept as null so finish can report that the filename is
	 * not set.
	 */
	public void setFilename(String value) {
	   this.iFilename = (value == null) ? value : value.trim();
	}
	public String getFilename() {
		return iFilename;
	}
	private String iFilename = null;
	public void setType(String value) {
	   this.iType = (value == null) ? value : value.trim();
	}
	public String getType() {
		return iType;
	}
	private String iType = null;
	/**
	 * This property represents the storage id.
	 */
	private String iStorageId = null;
	/**
	 * Gets the value of the storageid property
	 * @return the value
	 */
	public String getStorageId()  {
		return this.iStorageId;
	}
	/**
	 * Sets the value of the storageid property.
	 * @param pStorageId The value to set.
	 */
	public void setStorageId(String pStorageId)  {
		iStorageId = pStorageId;
	}

	
	/**
	 * Shared by all helpers and created lazily on first use, under a lock on the class.
	 */
	private static StorageProvider iStorageProvider = null;
	private StorageProvider getStorageProvider() {
		synchronized(CheyenneHelper.class) {
			if (iStorageProvider==null) { 
					try {
						iStorageProvider = new StorageProvider();
					} catch (StorageProviderException e) {
						log4j.error("Can not start Storage Provider",e);
						throw new CheyenneEngineException("Can not start Storage Provider",e);
					}
				}
		}
		return iStorageProvider;
	}
/**
 * CheyenneHelper constructor.
 *
 */
public CheyenneHelper()  {
  super();
  construct();
}
/**
 * CheyenneHelper constructor.
 *
 * @param pDialog 
 */
public CheyenneHelper(Dialog pDialog)  {
  super();
  this.iDialog = pDialog;
  construct();
}


/**
 * Called from the constructors to initialise the data buffer.
 */
private void construct()  {
  iData = new StringBuilder();
}

/**
 * Dispatches on the action after checking the fields it needs. With no action set, nothing
 * happens.
 */
public void finish()  {
	if (ObjectUtil.equals(ACTION_LOAD, getAction())) {
		if (getStorageId() == null) throw new CheyenneEngineException("storageid is not set");
		load();
		return;
	}
	
	if (ObjectUtil.equals(ACTION_SAVE, getAction())) {
		if (getFilename() == null) throw new CheyenneEngineException("filename is not set");
		if (getType() == null) throw new CheyenneEngineException("type is not set");
		save();
	}
	if (ObjectUtil.equals(ACTION_DELETE, getAction())) {
		if (getStorageId()==null) throw new CheyenneEngineException("storageid is not set");
		delete();
	}	
}

private void delete() {
	try {
		getStorageProvider().delete(getStorageId());
	} catch (StorageProviderException e) {
		log4j.error("Error deleting", e);
		throw new CheyenneEngineException("Error during delete",e);
	}
}

private void save() {

	StorageProvider lSP = getStorageProvider();

	try {
		
		// Encodes the buffered text with the platform default charset. The stored type is fixed as
		// text/plain regardless of the type property, which only selects the handler.
		byte[] bytes = iData.toString().getBytes();
		InputStream inputStream = new ByteArrayInputStream(bytes);
	
		// getType() is passed as the handler id, so it must match a configured handler type. An
		// unknown type makes the handler lookup return null.
		FileContainer lFileWrite = lSP.store(this.getType(), inputStream, this.getFilename(), "text/plain");
		Assign lResult = new Assign(this.getDialog());
		lResult.start();
		lResult.assign(this.getId()+"_storageid", lFileWrite.getStorageId());
		lResult.assign(this.getId()+"_filesize", lFileWrite.getSize());
		lResult.assign(this.getId()+"_filename", lFileWrite.getName());
		lResult.assign(this.getId()+"_fileid", lFileWrite.getFileId());

		// The bare id variable gets storageId^^name, for example "fs:abc^^report.txt".
		lResult.assign(this.getId(), lFileWrite.getStorageId() + "^^" + lFileWrite.getName());		
		lResult.finish();
		return ;
	} catch (StorageProviderException e) {
		log4j.error("Error storing", e);
		throw new CheyenneEngineException("Error during save",e);
	}
}

private void load() {
	log4j.info("load called");
	
	// A null or empty storage id makes load a no-op, leaving the dialog variables unassigned.
	if (getStorageId() == null) return;
	if (("".equals(this.getStorageId()))) return;
	StorageProvider lSP = getStorageProvider();
 	if (getStorageId() == null) {
		log4j.info("load returned, getStorageId()==null");
		return;
	}
	FileContainer lFileRead = lSP.getFileContainer(getStorageId());
	if (lFileRead==null) { 
		log4j.info("load returned, getFileContainer()==null");
		return;
		
	}

	// On a read error the content stays empty and the metadata variables are still assigned.
	String lContent = "";
	InputStream lFileStream = null;
	try {
		lFileStream = lFileRead.getInputStream();
		if (lFileStream==null) {
			log4j.warn("Empty stream for "+lFileRead.getLocalPathName());
			return;
		}
		lContent = IOUtil.toString(lFileStream);
		lFileStream.close();
	} catch (IOException e1) {
		log4j.warn("Error reading file "+lFileRead.getLocalPathName(), e1);
	} finally {
		IOUtil.close(lFileStream);
	}
		
	try {
		Assign lResult = new Assign(this.getDialog());
		lResult.start();
		lResult.assign(this.getId()+"_storageid", lFileRead.getStorageId());
		lResult.assign(this.getId()+"_filesize", lFileRead.getSize());
		lResult.assign(this.getId()+"_filename", lFileRead.getName());
		lResult.assign(this.getId()+"_fileid", lFileRead.getFileId());
		lResult.assign(this.getId()+"_content", lContent);
		lResult.finish();
	} catch (StorageProviderException e) {
		log4j.error("Error storing", e);
		throw new CheyenneEngineException("Error during read",e);
	}
}

/**
 * Appends to the buffer instead of replacing it, as setData also does; repeated calls concatenate
 * text that save later writes.
 */
public void append(String pText) {
	this.iData.append(pText);
}

public void setData(String pData) {
	iData.append(pData);
}
}
