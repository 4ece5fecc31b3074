package welroren.secsignersigg;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * The extended key usage extension (2.5.29.37).
 */
public class ExtendedKeyUsage extends X509Extension {

  private static final KeyPurposeId TCG_KP_AIK_CERTIFICATE = KeyPurposeId.getInstance(ObjectIdentifier.of("2.23.133.8.3"));

  public ExtendedKeyUsage(boolean critical, byte[] value) {
    super(critical, value);
  }

  /** Whether the usages hold tcg-kp-AIKCertificate (2.23.133.8.3), that of a TPM attestation key. */
  public boolean isTcgKpAikCertificate() {
    return org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(getValue()).hasKeyPurposeId(TCG_KP_AIK_CERTIFICATE);
  }
}
