package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * A secret of a card: its name, its value (null when it is entered at the reader) and its number,
 * which is both the PACE password identifier and the reference of the PIN on the card.
 */
public abstract class SecretInput {

  private final String name;
  private final byte[] secret;
  private final int passwordId;

  protected SecretInput(String name, String value, int passwordId) {
    this.name = name;
    this.secret = null == value ? null : value.getBytes(StandardCharsets.ISO_8859_1);
    this.passwordId = passwordId;
  }

  public String getName() {
    return name;
  }

  /** The value's bytes; null when it is entered at the reader. */
  public byte[] getSecret() {
    return secret;
  }

  public int getPasswordId() {
    return passwordId;
  }
}
