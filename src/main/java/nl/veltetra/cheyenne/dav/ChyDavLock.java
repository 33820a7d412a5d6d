package nl.veltetra.cheyenne.dav;

import java.sql.Connection;
import java.sql.SQLException;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/**
 * This class will interact with the Cheyenne documents system and create locks if necessary.
 */
public class ChyDavLock {
  /**
   * Log object
   */
  private static Logger log4j = Log4jUtil.createLogger();  
  
  /**
   * Set an exclusive lock on a document
   * @param pDocId
   * @param pUsername
   */
  public static void setLock(int pDocId, String pUsername) {
    // Each call borrows its own pooled connection and always returns it in finally, including when
    // the query fails.
    Connection lConnection = getConnection();
    String lSql = "select * from gen_documents.set_lock(?,?)";
    Object[] lLockParams = new Object[] {new Integer(pDocId), pUsername};

    try {
      JdbcUtil.JdbcMap lLockResult = JdbcUtil.queryAsMap(lConnection, lSql, lLockParams);
      log4j.info("Set lock result:"+lLockResult);
      // Commit is needed because the lock routines change state and the pooled connection is
      // handed back without one otherwise.
      lConnection.commit();
    } catch (SQLException e) {
      log4j.error("Error setting lock",e);
      throw new IllegalStateException("Error setting lock", e);
    } finally {
      returnConnection(lConnection);
    }
  }

  /**
   * Get the user name holding the lock on a document
   * @param pDocId
   * @return String
   */
  public static String getLock(int pDocId) {
	
	  String lUsername = null;  
	  Connection lConnection = getConnection();
	  // The column is aliased USERNAME but read back as "username"; the lookup relies on JdbcMap
	  // matching the name as the database returns it.
	  String lSql = "select gen_documents.get_lock(?) USERNAME";
	  Object[] lLockParams = new Object[] {new Integer(pDocId)};

	  try {
	      JdbcUtil.JdbcMap lLockResult = JdbcUtil.queryAsMap(lConnection, lSql, lLockParams);
		  lUsername = lLockResult.getString("username");
	      log4j.info("Get lock result:"+lLockResult);
	      lConnection.commit();
	    } catch (SQLException e) {
	      // A failure is no answer: null would mean that nobody holds the lock.
	      log4j.error("Error getting lock",e);
	      throw new IllegalStateException("Error getting lock", e);
	    } finally {
	      returnConnection(lConnection);
	    }

    return lUsername;
  }

  /**
   * Remove any exclusive lock on a document
   * @param pDocId
   */
  public static void removeLock(int pDocId) {
    Connection lConnection = getConnection();
    String lSql = "select * from gen_documents.remove_lock(?)";
    Object[] lLockParams = new Object[] {new Integer(pDocId)};

    try {
      JdbcUtil.JdbcMap lLockResult = JdbcUtil.queryAsMap(lConnection, lSql, lLockParams);
      log4j.info("Remove lock result:"+lLockResult);
      lConnection.commit();
    } catch (SQLException e) {
      log4j.error("Error removing lock",e);
      throw new IllegalStateException("Error removing lock", e);
    } finally {
      returnConnection(lConnection);
    }
  }

  /**
   * Returns a connection from the pool with the name specified in the configuration as "defaultJdbcConnectionName".
   * @return Connection
   */
  private static Connection getConnection() {
    // The pool name is read from configuration on every call, so getConnection and
    // returnConnection must see the same value for the connection to go back to the pool it came
    // from.
    String lConnectionPoolName = ConfigurationProperties.get().get("defaultJdbcConnectionName");
    if (log4j.isDebugEnabled()) log4j.debug("Using connection pool: "+lConnectionPoolName);
    JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
    Connection lConnection = null;

    lConnection = lJdbcConnectionPool.borrowConnection();

    return lConnection;
  }


  /**
   * Returns a connection to the pool with the name specified in the configuration as "defaultJdbcConnectionName".
   * @param pConnection
   */
  private static void returnConnection(Connection pConnection) {
    String lConnectionPoolName = ConfigurationProperties.get().get("defaultJdbcConnectionName");
    if (log4j.isDebugEnabled()) log4j.debug("Using connection pool: "+lConnectionPoolName);
    JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
    lJdbcConnectionPool.returnConnection(pConnection);
  }
}
