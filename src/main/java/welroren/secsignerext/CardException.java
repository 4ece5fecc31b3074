package welroren.secsignerext;

/**
 * An error of a smart card or mobile device operation.
 */
public class CardException extends WorkflowException {

  private static final long serialVersionUID = 1L;

  public CardException(String message) {
    super(message);
  }
}
