package nl.zenvaro.util;

import java.util.Objects;

/**
 * Stand-in for the utility library's object helpers.
 */
public class ObjectUtil {

	public static boolean equals(Object pFirst, Object pSecond) {
		return Objects.equals(pFirst, pSecond);
	}
}
