package welroren.secsignerext;

/**
 * A cookie to set or delete at the client.
 */
public class Cookie {

  private final String name;
  private final String value;
  private final boolean deletion;

  public Cookie(String name, String value) {
    this(name, value, false);
  }

  private Cookie(String name, String value, boolean deletion) {
    this.name = name;
    this.value = value;
    this.deletion = deletion;
  }

  /** A cookie that removes the named cookie at the client. */
  public static Cookie deletion(String name) {
    return new Cookie(name, "", true);
  }

  public boolean isDeletion() {
    return deletion;
  }

  /** The value of the Set-Cookie header. */
  public String getHeaderValue() {
    return name + "=" + value + "; Path=/; HttpOnly; SameSite=Strict" + (deletion ? "; Max-Age=0" : "");
  }
}
