/*
 * Fixes the TLS cipher suite code 49172 and a Sha256Digest for TlsCipherSuite.
 */
package welroren.secsignerext;

/**
 * TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (49172).
 */
public class EcdheRsaAes256CbcSha extends TlsCipherSuite {

  public EcdheRsaAes256CbcSha() {
    super(49172, 32, 20, new Sha256Digest());
  }
}
