/*
 * Registers a Log4jCounter on the log4j repository, then adds and removes a ConsoleAppender on one
 * logger. The captured System.out must contain exactly the logger name and one line separator, so
 * removing the appender prints nothing.
 */
package nl.veltetra.cheyenne.configtest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class Log4jCounterTest {

	@Test
	void printsTheCategoryWhenAnAppenderIsAdded() {
		// The listener stays registered for the rest of the run.
		LogManager.getLoggerRepository().addHierarchyEventListener(new Log4jCounter());
		PrintStream lOut = System.out;
		ByteArrayOutputStream lPrinted = new ByteArrayOutputStream();
		System.setOut(new PrintStream(lPrinted, true));
		try {
			ConsoleAppender lAppender = new ConsoleAppender();
			Logger.getLogger("counted.category").addAppender(lAppender);
			Logger.getLogger("counted.category").removeAppender(lAppender);
		} finally {
			// System.out is restored in finally so a failure does not swallow later output.
			System.setOut(lOut);
		}
		assertEquals("counted.category" + System.lineSeparator(), lPrinted.toString());
	}
}
