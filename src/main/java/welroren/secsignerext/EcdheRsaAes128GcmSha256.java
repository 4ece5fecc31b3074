/*
 * Fixes the TLS cipher suite code 49199 and a Sha256Digest for TlsCipherSuite.
 */
package welroren.secsignerext;

/**
 * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (49199).
 */
public class EcdheRsaAes128GcmSha256 extends TlsCipherSuite {

  public EcdheRsaAes128GcmSha256() {
    super(49199, 16, 0, new Sha256Digest());
  }
}
