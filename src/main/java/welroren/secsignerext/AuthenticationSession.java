package welroren.secsignerext;

/**
 * A log-in of an OpenID Connect session (table AuthenticationSession): state 1 pending,
 * 3 authenticated (then the user is known), 4 cancelled.
 */
public class AuthenticationSession {

  private final long id;
  private int state;
  private String userName;

  AuthenticationSession(long id, int state) {
    this.id = id;
    this.state = state;
  }

  public long getId() {
    return id;
  }

  public int getState() {
    return state;
  }

  /** The user who logged in, null before. */
  public String getUserName() {
    return userName;
  }

  void authenticated(String userName) {
    this.userName = userName;
    this.state = 3;
  }
}
