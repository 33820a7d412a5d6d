/*
 * Value object describing one stored file: its prefixed storage id, names, content type, local
 * path and size, filled in through setters by storage handlers and StorageProvider. The file bytes
 * are read straight from the local path on demand. getFileId looks up the numeric document id by
 * querying gen_document with the storage id as the name. Each instance resolves its own connection
 * pool at construction from the global configuration, so ConfigurationProperties must be set
 * before any container is created.
 */
package nl.veltetra.cheyenne.ChyStorageProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class FileContainer {
	private static final long serialVersionUID = 1L;
	/** Indicate which version of the softwarecode is applicable to this source-code */
	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";
	private static Logger log4j = Log4jUtil.createLogger();

	private String iStorageId = null;
	private String iName = null;
	private String iOriginalName = null;
	private String iContentType = null;
	private String iFieldname = null;
	private String iLocalPathName = null;
	/**
	 * Stays -1 until setSize is called.
	 */
	private long iSize = -1;
	private JdbcConnectionPool iJdbcConnectionPool = null;
	private String iJdbcPool = null;
	public FileContainer() {
		iJdbcPool = ConfigurationProperties.get().get("defaultJdbcConnectionName");
        if (log4j.isDebugEnabled()) log4j.debug("JdbcPool="+iJdbcPool);
        iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);
	}
	/**
	 * Get file contents
	 */
	public InputStream getInputStream() {
		// Without a local path, or when opening fails and the FileNotFoundException is logged,
		// callers get null instead of an exception; CheyenneHelper.load treats that null as an
		// empty stream.
		if (this.getLocalPathName()==null) return null;
		try {
			return new FileInputStream(this.getLocalPathName());
		} catch (FileNotFoundException e) {
			log4j.error("Error getting stream",e);
		}
		return null;
	}
	public String getStorageId() {
		return iStorageId;
	}
	public void setStorageId(String pStorageId) {
		this.iStorageId = pStorageId;
	}
	
	
	
	public String getName() {
		return iName;
	}
	public void setName(String pName) {
		this.iName = pName;
	}
	public String getOriginalName() {
		return iOriginalName;
	}
	public void setOriginalName(String pOriginalName) {
		this.iOriginalName = pOriginalName;
	}
	public String getContentType() {
		// An unset content type is reported as the generic binary type, so callers always receive
		// a non-null value.
		if (iContentType==null) return "application/octet-stream";
		return iContentType;
	}
	public void setContentType(String pContentType) {
		this.iContentType = pContentType;
	}
	public String getFieldname() {
		return iFieldname;
	}
	public void setFieldname(String pFieldname) {
		this.iFieldname = pFieldname;
	}
	public String getLocalPathName() {
		return iLocalPathName;
	}
	public void setLocalPathName(String pLocalPathName) {
		this.iLocalPathName = pLocalPathName;
	}
	public long getSize() {
		return iSize;
	}
	public void setSize(long pSize) {
		this.iSize = pSize;
	}
	public String toString() {
		
		return super.toString() + ", name="+iName+", contentType="+iContentType+", size="+iSize+", fieldname="+iFieldname+", localPathName="+iLocalPathName;
	}
	/**
	 * Storage ids are kept in the name column of gen_document, so the row is found by name; the
	 * code expects doc_id back as a BigDecimal and narrows it to int.
	 */
	public int getFileId() throws StorageProviderException {
		Connection lConn = getConnection();
		try {
			PreparedStatement lPrep = lConn.prepareStatement(selDocumentQuery);
			lPrep.setString(1, this.getStorageId());
			BigDecimal lFileId = (BigDecimal)JdbcUtil.selectOneRowOneField(lPrep);
			return lFileId.intValue();
		} catch (SQLException e) {
			// SQL failures are wrapped together with the storage id, and the finally block returns
			// the connection on every path.
			throw new StorageProviderException("Could not get file id for storage id: "+this.getStorageId(), e);
		} finally {
			returnConnection(lConn);
		}
		
	}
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
			// A null from a failed borrow is not handed back to the pool.
			if (lConn == null) return;
			if (log4j.isDebugEnabled()) log4j.debug("Returning connection from pool");
	        iJdbcConnectionPool.returnConnection(lConn);
		}	 
	   private static final String selDocumentQuery = "SELECT doc_id FROM gen_document WHERE name=?";
}
