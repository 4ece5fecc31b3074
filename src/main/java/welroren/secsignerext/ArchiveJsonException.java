package welroren.secsignerext;

/**
 * The JSON options of an archived document cannot be read.
 */
public class ArchiveJsonException extends Exception {

  private static final long serialVersionUID = 1L;

  public ArchiveJsonException(String message, Throwable cause) {
    super(message, cause);
  }
}
