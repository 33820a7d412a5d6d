package nl.zenvaro.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * Stand-in for the utility library's JDBC helpers. Values are bound as statement parameters.
 */
public class JdbcUtil {

	/**
	 * One row, keyed by column label as the database returns it.
	 */
	public static class JdbcMap extends LinkedHashMap<String, Object> {

		private static final long serialVersionUID = 1L;

		public String getString(String pKey) {
			Object lValue = get(pKey);
			return lValue == null ? null : lValue.toString();
		}
	}

	/**
	 * The first row of the query, or an empty map when it gives none.
	 */
	public static JdbcMap queryAsMap(Connection pConnection, String pSql, Object[] pParameters) throws SQLException {
		JdbcMap lRow = new JdbcMap();
		try (PreparedStatement lStatement = prepare(pConnection, pSql, pParameters); ResultSet lResult = lStatement.executeQuery()) {
			if (lResult.next()) {
				ResultSetMetaData lMeta = lResult.getMetaData();
				for (int i = 1; i <= lMeta.getColumnCount(); i++) {
					lRow.put(lMeta.getColumnLabel(i), lResult.getObject(i));
				}
			}
		}
		return lRow;
	}

	public static int execute(Connection pConnection, String pSql, Object[] pParameters) throws SQLException {
		try (PreparedStatement lStatement = prepare(pConnection, pSql, pParameters)) {
			return lStatement.executeUpdate();
		}
	}

	/**
	 * The first field of the first row, or null when the query gives no row.
	 */
	public static Object selectOneRowOneField(PreparedStatement pStatement) throws SQLException {
		try (ResultSet lResult = pStatement.executeQuery()) {
			return lResult.next() ? lResult.getObject(1) : null;
		}
	}

	public static Object selectOneRowOneField(Connection pConnection, String pSql, Object[] pParameters) throws SQLException {
		try (PreparedStatement lStatement = prepare(pConnection, pSql, pParameters)) {
			return selectOneRowOneField(lStatement);
		}
	}

	private static PreparedStatement prepare(Connection pConnection, String pSql, Object[] pParameters) throws SQLException {
		PreparedStatement lStatement = pConnection.prepareStatement(pSql);
		for (int i = 0; i < pParameters.length; i++) {
			lStatement.setObject(i + 1, pParameters[i]);
		}
		return lStatement;
	}
}
