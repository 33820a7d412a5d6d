package nl.zenvaro.util;

import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the utility library's collection helper: a map with array values spelled out.
 */
public class CollectionUtil {

	public static String toString(Map<?, ?> pMap) {
		StringBuilder lResult = new StringBuilder("{");
		for (Map.Entry<?, ?> lEntry : pMap.entrySet()) {
			Object lValue = lEntry.getValue();
			lResult.append(lResult.length() > 1 ? ", " : "").append(lEntry.getKey()).append('=')
					.append(lValue instanceof Object[] ? Arrays.toString((Object[]) lValue) : lValue);
		}
		return lResult.append('}').toString();
	}
}
