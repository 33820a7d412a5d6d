package nl.zenvaro.util.pool;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the utility library's pool factory: one pool per connection name.
 */
public class JdbcConnectionPoolFactory {

	private static final Map<String, JdbcConnectionPool> iPools = new HashMap<>();

	public static synchronized JdbcConnectionPool getConnectionPool(String pName) {
		return iPools.computeIfAbsent(pName, JdbcConnectionPool::new);
	}
}
