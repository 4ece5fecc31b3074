package welroren.secsignersigg;

/**
 * A query of a business object that cannot be built.
 */
public class ProfileException extends Exception {

  private static final long serialVersionUID = 1L;

  public ProfileException(String message) {
    super(message);
  }
}
