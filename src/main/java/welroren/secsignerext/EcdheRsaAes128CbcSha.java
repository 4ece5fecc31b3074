/*
 * Fixes the TLS cipher suite code 49171 and a Sha256Digest for TlsCipherSuite.
 */
package welroren.secsignerext;

/**
 * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA (49171).
 */
public class EcdheRsaAes128CbcSha extends TlsCipherSuite {

  public EcdheRsaAes128CbcSha() {
    super(49171, 16, 20, new Sha256Digest());
  }
}
