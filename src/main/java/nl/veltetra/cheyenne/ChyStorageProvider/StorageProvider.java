/*
 * Routes file storage requests to pluggable handlers and keeps the gen_document table in step with
 * them. init builds a map from handler type to handler instance out of the grouped configuration
 * under StorageProvider.handler, loading each class reflectively, and then resolves the JDBC pool.
 * Callers see storage ids of the form type:handlerId. store adds the prefix after the handler
 * creates the file and records a row; getFileContainer splits the prefix off to pick the handler
 * and adds it back on the result; delete removes the files and the row. The configuration must be
 * installed before construction.
 */
package nl.veltetra.cheyenne.ChyStorageProvider;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.veltetra.cheyenne.ChyStorageProvider.Handlers.StorageHandler;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.Properties;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class StorageProvider {
	private static final long serialVersionUID = 1L;

	/** Indicate which version of the softwarecode is applicable to this source-code */
	public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";
	private static Logger log4j = Log4jUtil.createLogger();

	private static final String STORAGE_SEPP = ":";
	/**
	 * Keyed by the configured type; a later handler with the same type replaces an earlier one.
	 */
	Map<String, StorageHandler> iHandlers = null;
	private String iJdbcPool = null;
	private JdbcConnectionPool iJdbcConnectionPool = null;
	/**
	 * Constructor
	 * @throws StorageProviderException 
	 */
	public StorageProvider() throws StorageProviderException {
		init();
	}
	
	/**
	 * The handler id must be a configured type, and the handler's own id is then prefixed: for
	 * example, handler "disk" returning "a1" gives "disk:a1", which is the value written to the
	 * database and returned to the caller.
	 */
	public FileContainer store(String pHandlerId, InputStream pInput, String pName, String pContentType) throws StorageProviderException {
		log4j.info("store called: handler id: "+pHandlerId+", name="+pName);
		StorageHandler lHandler = getStorageHandler(pHandlerId);
		FileContainer lFileCont = lHandler.create(pInput, pName, pContentType);
		lFileCont.setStorageId(pHandlerId+STORAGE_SEPP+lFileCont.getStorageId());
		log4j.info("store returns: "+lFileCont);
		log4j.info("add to gen_document: "+pName+", "+lFileCont.getStorageId()+", "+pContentType+", "+lFileCont.getSize());
		Connection conn = getConnection();
		// The parameters fill title, name, contenttype and size in that order, so title receives
		// the given file name and name receives the prefixed storage id, which is the key later
		// used by delete and FileContainer.getFileId.
		Object[] parameters = new Object[] { pName, lFileCont.getStorageId(), pContentType, lFileCont.getSize() };
		try {
			JdbcUtil.execute(conn, gendocumentQuery, parameters);
			// The row is inserted and committed only after the handler has created the file.
			conn.commit();
		}
		catch (SQLException e) {
			log4j.error("SQL error updating gen_document", e);
			throw new StorageProviderException(e);
		}
		finally {
			returnConnection(conn);
		}
		
		return lFileCont;
	}
	
	public FileContainer getFileContainer(String pStorageId) {
		log4j.info("getFileContainer called: storage id: "+pStorageId);
		// For "disk:a1" the type is "disk" and the handler sees "a1"; a null from the handler
		// means no such file.
		String lType = getType(pStorageId);
		if (log4j.isDebugEnabled()) log4j.debug("Type: "+lType);
		String lStorageID = getStorageId(pStorageId);
		if (log4j.isDebugEnabled()) log4j.debug("ID: "+lStorageID);
		StorageHandler lHandler = getStorageHandler(lType);
		FileContainer lFileCont = lHandler.read(lStorageID);
		if (lFileCont==null) return null;
		// The handler works with unprefixed ids, so the type is put back to give callers the same
		// form that store returned.
		lFileCont.setStorageId(lType+STORAGE_SEPP+lFileCont.getStorageId());
		log4j.info("GetFileContainer returns: "+lFileCont);
		return lFileCont;
	}
	
	public FileContainer updateDocument(String pStorageId) {
		return null;
	}
	
	/**
	 * Removes the stored file, its metadata file and its gen_document row.
	 */
	public void delete(String pStorageId) throws StorageProviderException {
		// The row is deleted even when no container or local path is found; File.delete results
		// are ignored, so a missing file or properties file is not an error.
		FileContainer lFileCont = getFileContainer(pStorageId);
		if (lFileCont != null && lFileCont.getLocalPathName() != null) {
			new File(lFileCont.getLocalPathName()).delete();
			new File(lFileCont.getLocalPathName() + ".properties").delete();
		}
		Connection conn = getConnection();
		try {
			JdbcUtil.execute(conn, gendocumentDelete, new Object[] { pStorageId });
			conn.commit();
		}
		catch (SQLException e) {
			log4j.error("SQL error deleting from gen_document", e);
			throw new StorageProviderException(e);
		}
		finally {
			returnConnection(conn);
		}
	}
	
	public void commit(String pStorageId) {
		
	}
	
	public void rollback(String pStorageId) {
		
	}
	
	public void publish(String pStorageId) {
		
	}
	
	public void revoke(String pStorageId) {
		
	}
	
	/**
	 * Load setttings and init
	 * @throws StorageProviderException 
	 */
	public void init() throws StorageProviderException {
		//1. find props
		Properties prop = ConfigurationProperties.get().getGroupedCollection("StorageProvider.handler");
		List lHandlers = new ArrayList();
System.out.println(prop.values());
        iHandlers = new HashMap();
        
		lHandlers.addAll(prop.values());
		//2. foreach props:
		for (Object hnd: lHandlers) {
			// Each grouped value is a Properties set holding at least the class and type entries.
			Properties lHandlerProps = (Properties)hnd;
			//   2a. get class
			String lHandlerClass = lHandlerProps.getProperty("class");
			//   2b. get type
			String lHandlerType = lHandlerProps.getProperty("type");
			//   2c. init loader class
			//   2d. map to supported type
			log4j.info("Loading storage handler "+lHandlerClass);
			if (log4j.isDebugEnabled()) log4j.debug("with settings: "+lHandlerProps);
			// Each handler is initialised with its whole property group before it is registered.
			StorageHandler lHnd = loadHandler(lHandlerClass);
			lHnd.init(lHandlerProps);
			iHandlers.put(lHandlerType, lHnd);
		}
		// get DB connection and info sql statements
		iJdbcPool = ConfigurationProperties.get().get("defaultJdbcConnectionName");
        if (log4j.isDebugEnabled()) log4j.debug("JdbcPool="+iJdbcPool);
        iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);

		
	}
	
	
	private StorageHandler loadHandler(String pClass) throws StorageProviderException {
		try {
			 ClassLoader classLoader = this.getClass().getClassLoader();
			  @SuppressWarnings("unchecked")
			Class<StorageHandler> aclass = (Class<StorageHandler>)Class.forName(pClass,true,classLoader); 
			return aclass.newInstance();
		} catch (SecurityException e) {
			log4j.error("Error loading handler "+pClass,e);
			throw new StorageProviderException(e);
		} catch (IllegalArgumentException e) {
			log4j.error("Error loading handler "+pClass,e);
			throw new StorageProviderException(e);
		} catch (InstantiationException e) {
			log4j.error("Error loading handler "+pClass,e);
			throw new StorageProviderException(e);
		} catch (IllegalAccessException e) {
			log4j.error("Error loading handler "+pClass,e);
			throw new StorageProviderException(e);
		} catch (ClassNotFoundException e) {
			log4j.error("Error loading handler "+pClass,e);
			throw new StorageProviderException(e);
		}
	}
	
	private StorageHandler getStorageHandler(String pHandlerId) {
		return iHandlers.get(pHandlerId);
	}
	
	
	private String getType(String pID) {
		// The prefix is a run of ASCII letters or digits at the start, ending at the first colon,
		// so "disk:a:b" gives type "disk"; ids without such a prefix give null.
		Pattern pattern = Pattern.compile("^([a-zA-Z0-9]+)"+STORAGE_SEPP+".*");
        Matcher matcher = pattern.matcher(pID);
        if (matcher.find()) {
        	return matcher.group(1);
        }
        return null;
	}
	
	private String getStorageId(String pID) {
		// Returns everything after the first colon, colons included, so "disk:a:b" gives "a:b".
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+"+STORAGE_SEPP+"(.*)");
        Matcher matcher = pattern.matcher(pID);
        if (matcher.find()) {
        	return matcher.group(1);
        }
        return null;
	   
	}
	public long getMaxFileSize(String pHandlerId) {
		return iHandlers.get(pHandlerId).getMaxFileSize();
	}
	public long getMaxMemSize(String pHandlerId ) {
		return iHandlers.get(pHandlerId).getMaxMemSize();
	}
	
	/**
	 * Database part of the code
	 */
	   private static final String gendocumentDelete = "DELETE FROM gen_document WHERE name = ?";
	   /**
	    * The doc_id comes from the gen_seq_doc_id sequence through nextval, not from the caller.
	    */
	   private static final String gendocumentQuery = "INSERT INTO gen_document (doc_id, title, name, contenttype, size) VALUES (nextval('gen_seq_doc_id'), ?, ?, ?, ?)";

	   private Connection getConnection() {
			log4j.info("StorageProvider.getConnection called");
			Connection lConn = null;
			if (log4j.isDebugEnabled()) log4j.debug("Borrowing connection from pool");
	        lConn = iJdbcConnectionPool.borrowConnection();
			log4j.info("StorageProvider.getConnection returns, value="+lConn);
	        return lConn;
		}	
	   private void returnConnection(Connection lConn) {
			log4j.info("StorageProvider.returnConnection called, conn="+lConn);
			if (lConn == null) return;
			if (log4j.isDebugEnabled()) log4j.debug("Returning connection from pool");
	        iJdbcConnectionPool.returnConnection(lConn);
		}	
	
}
