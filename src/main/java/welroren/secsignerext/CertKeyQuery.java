package welroren.secsignerext;

import java.util.Arrays;

/**
 * Looks up a certificate's key in an {@link AttributeCertStore}: by its key identifier and, when
 * given, the issuer's name.
 */
public class CertKeyQuery {

  private final byte[] keyId;
  private final String issuer;

  public CertKeyQuery(byte[] keyId, String issuer) {
    this.keyId = keyId;
    this.issuer = issuer;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof CertKeyQuery && Arrays.equals(keyId, ((CertKeyQuery) other).keyId)
        && java.util.Objects.equals(issuer, ((CertKeyQuery) other).issuer);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(keyId);
  }
}
