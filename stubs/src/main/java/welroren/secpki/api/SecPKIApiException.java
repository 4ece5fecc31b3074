package welroren.secpki.api;

/**
 * Stand-in for the PKI API's exception (outside this project): a call to the API failed.
 */
public class SecPKIApiException extends Exception {

  private static final long serialVersionUID = 1L;

  public SecPKIApiException(String message) {
    super(message);
  }

  public SecPKIApiException(String message, Throwable cause) {
    super(message, cause);
  }
}
