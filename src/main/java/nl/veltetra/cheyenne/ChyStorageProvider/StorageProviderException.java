/*
 * Checked exception for storage provider failures, offering the usual Exception constructors for a
 * message, a cause, both, or neither.
 */
package nl.veltetra.cheyenne.ChyStorageProvider;

public class StorageProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public StorageProviderException() {
		super();
	}

	public StorageProviderException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public StorageProviderException(String pMessage) {
		super(pMessage);
	}

	public StorageProviderException(Throwable pCause) {
		super(pCause);
	}

}
