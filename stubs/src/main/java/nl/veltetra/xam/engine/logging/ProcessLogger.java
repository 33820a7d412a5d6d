package nl.veltetra.xam.engine.logging;

/**
 * Stand-in for the dataset host's process logger of one class; the operations here only hold it.
 */
public class ProcessLogger {

	private final Class<?> iClass;

	ProcessLogger(Class<?> pClass) {
		iClass = pClass;
	}

	@Override
	public String toString() {
		return "ProcessLogger " + iClass.getName();
	}
}
