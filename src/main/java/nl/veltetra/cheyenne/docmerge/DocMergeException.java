/*
 * Checked exception that the merge code throws for a failed merge. Each constructor passes its
 * message, cause and stack-trace flags straight to Exception, so callers can wrap any underlying
 * failure.
 */
package nl.veltetra.cheyenne.docmerge;

/** Exception used in and for DocMerge.
 */
public class DocMergeException extends Exception
{
  public DocMergeException()
  {
    super();
  }

  public DocMergeException(String pMessage)
  {
    super(pMessage);
  }

  public DocMergeException(Throwable pCause)
  {
    super(pCause);
  }

  public DocMergeException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
  }

  public DocMergeException(String pMessage, Throwable pCause, boolean pEnableSuppression, boolean pWritableStackTrace)
  {
    super(pMessage, pCause, pEnableSuppression, pWritableStackTrace);

  }
}
