package welroren.secsignersigg;

import java.util.Arrays;

/**
 * A byte string of an attestation (client data hash, authenticator data, AAGUID, signature, ...);
 * two are equal when their bytes are.
 */
public class EncodedCertificate {

  private final byte[] bytes;

  public EncodedCertificate(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public int length() {
    return bytes.length;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof EncodedCertificate && Arrays.equals(bytes, ((EncodedCertificate) other).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }
}
