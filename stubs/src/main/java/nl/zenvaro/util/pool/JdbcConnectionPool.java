package nl.zenvaro.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import nl.zenvaro.util.ConfigurationProperties;

/**
 * Stand-in for the utility library's JDBC pool. Connections come from the settings
 * jdbc.&lt;name&gt;.url, .user and .password, with auto-commit off: the callers commit.
 */
public class JdbcConnectionPool {

	private final String iName;

	private final Deque<Connection> iIdle = new ArrayDeque<>();

	JdbcConnectionPool(String pName) {
		iName = pName;
	}

	public synchronized Connection borrowConnection() {
		try {
			while (!iIdle.isEmpty()) {
				Connection lConnection = iIdle.pop();
				if (lConnection.isValid(2)) {
					return lConnection;
				}
			}
			ConfigurationProperties lSettings = ConfigurationProperties.get();
			String lPrefix = "jdbc." + iName + ".";
			Connection lConnection = DriverManager.getConnection(lSettings.get(lPrefix + "url"), lSettings.get(lPrefix + "user"),
					lSettings.get(lPrefix + "password"));
			lConnection.setAutoCommit(false);
			return lConnection;
		} catch (SQLException e) {
			throw new IllegalStateException("No connection for pool " + iName, e);
		}
	}

	/**
	 * Work the caller did not commit is rolled back before the connection is kept for the next one.
	 */
	public synchronized void returnConnection(Connection pConnection) {
		try {
			pConnection.rollback();
			iIdle.push(pConnection);
		} catch (SQLException e) {
			try {
				pConnection.close();
			} catch (SQLException e2) {
				// already unusable
			}
		}
	}
}
