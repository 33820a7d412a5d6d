package nl.veltetra.xam.engine.logging;

/**
 * Stand-in for the dataset host's process log manager: one process logger per class.
 */
public class ProcessLogManager {

	public static ProcessLogger getLogger(Class<?> pClass) {
		return new ProcessLogger(pClass);
	}
}
