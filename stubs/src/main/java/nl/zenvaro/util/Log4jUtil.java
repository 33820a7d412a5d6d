package nl.zenvaro.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the utility library's logger factory: the logger of the calling class.
 */
public class Log4jUtil {

	public static Logger createLogger() {
		return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
