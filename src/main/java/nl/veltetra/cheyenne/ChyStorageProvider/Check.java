/*
 * Command-line consistency check between the gen_document table and file storage. main loads a
 * configuration file, and the constructor installs it as the process-wide configuration before
 * anything else reads it. doCheck then walks every gen_document row, resolves its name through
 * StorageProvider, and logs whether a local file exists for it. A single pooled connection is
 * borrowed for the query and handed back in a finally block.
 */
package nl.veltetra.cheyenne.ChyStorageProvider;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.Properties;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class Check {
	private static final long serialVersionUID = 1L;
	/** Indicate which version of the softwarecode is applicable to this source-code */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Logger log4j = Log4jUtil.createLogger();

	public static void main(String[] args) {
		new Properties();
		// The first argument, when given, is the path of the configuration properties file;
		// otherwise a fixed default path is used.
		String lSettings = args.length > 0 ? args[0] : "D:/etc/configuration_ease_tamcom_stpl.properties";
		Check lCheck = new Check(new File(lSettings));
		lCheck.doCheck();
	}
	private ConfigurationProperties iProperties = null;
	
    private String iJdbcPool = null;
    private JdbcConnectionPool iJdbcConnectionPool = null;
	Check(File pPropFile) {
		iProperties = new ConfigurationProperties(new File[]{pPropFile} );
		// The global configuration must be installed before doCheck creates a StorageProvider,
		// which reads the handler settings and the pool name through
		// ConfigurationProperties.get().
		ConfigurationProperties.set(iProperties);
        iJdbcPool = iProperties.get("defaultJdbcConnectionName");
        iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);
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
			if (lConn == null) return;
			if (log4j.isDebugEnabled()) log4j.debug("Returning connection from pool");
	        iJdbcConnectionPool.returnConnection(lConn);
		}	
	   private void doCheck() {
		   String lSQL = 
				   "SELECT * FROM gen_document";
		   Connection lConn = getConnection();
		try {
			StorageProvider lStore = new StorageProvider();
			PreparedStatement lStmt = lConn.prepareStatement(lSQL);
			ResultSet lRes = lStmt.executeQuery();
			while (lRes.next()) {
				log4j.info("Checking: "+lRes.getString("name"));
				// The name column holds the prefixed storage id written by StorageProvider.store,
				// so it can be resolved directly; each failure case logs an error and skips to the
				// next row.
				FileContainer lFileRead = lStore.getFileContainer(lRes.getString("name"));
				if (lFileRead==null) {
					log4j.error("--Not retrieved: "+lRes.getString("name"));
					continue;
				};
				String lPath = lFileRead.getLocalPathName();
				if (lPath==null) {
					log4j.error("--No path found: ["+lRes.getString("name")+"] id "+lRes.getInt("doc_id"));
					continue;
				}
				File lFile = new File(lPath);
				if (!lFile.exists()) {
					log4j.error("--Not found: ["+lRes.getString("name")+"] file="+lPath);
					continue;
				}
				log4j.info("-- found: "+lPath);
			}
			lRes.close();
			lStmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (StorageProviderException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and after either exception, so the borrowed connection is given back
			// on every path; returnConnection ignores a null connection.
			returnConnection(lConn);
		}
	   }
}
