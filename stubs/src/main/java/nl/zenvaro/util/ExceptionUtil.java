package nl.zenvaro.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Stand-in for the utility library's exception helper: the exception with its stack trace.
 */
public class ExceptionUtil {

	public static String describe(Throwable pThrowable) {
		return ExceptionUtils.getStackTrace(pThrowable);
	}
}
