package nl.veltetra.xam.engine;

/**
 * Stand-in for the dataset host's operation failure.
 */
public class OperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperationException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
