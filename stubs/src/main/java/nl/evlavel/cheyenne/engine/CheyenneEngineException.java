package nl.evlavel.cheyenne.engine;

/**
 * Stand-in for the Cheyenne engine's unchecked failure of a dialog component.
 */
public class CheyenneEngineException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CheyenneEngineException(String pMessage) {
		super(pMessage);
	}

	public CheyenneEngineException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
