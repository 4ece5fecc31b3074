package welroren.secsignersigg;

/**
 * Validation data that sign-me gives with a process: an OCSP response or the CA chain.
 */
public class SignMeHash {

  private final byte[] data;

  SignMeHash(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }
}
