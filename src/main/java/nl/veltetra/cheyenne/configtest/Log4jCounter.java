/*
 * Listens to log4j hierarchy events and prints to standard output the name of each category that
 * gets an appender; appender removals are ignored.
 */
package nl.veltetra.cheyenne.configtest;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.spi.HierarchyEventListener;

public class Log4jCounter implements HierarchyEventListener {
	@Override
	public void addAppenderEvent(Category cat, Appender appender) {
		System.out.println(cat.getName());
	}
	
	@Override
	public void removeAppenderEvent(Category cat, Appender appender) {
	}
}
