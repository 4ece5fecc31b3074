package welroren.secsignerext;

/**
 * The state of the user a request is served for.
 */
public class UserState {

  private final String language;
  private final boolean requestLogging;

  public UserState(String language, boolean requestLogging) {
    this.language = language;
    this.requestLogging = requestLogging;
  }

  /** The user's language, null when no user is logged in. */
  public String getLanguage() {
    return language;
  }

  /** True when header lines and parameters of each request are logged. */
  public boolean isRequestLoggingEnabled() {
    return requestLogging;
  }
}
