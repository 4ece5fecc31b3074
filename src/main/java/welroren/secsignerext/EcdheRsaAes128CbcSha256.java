/*
 * Fixes the TLS cipher suite code 49191 and a Sha256Digest for TlsCipherSuite.
 */
package welroren.secsignerext;

/**
 * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 (49191).
 */
public class EcdheRsaAes128CbcSha256 extends TlsCipherSuite {

  public EcdheRsaAes128CbcSha256() {
    super(49191, 16, 32, new Sha256Digest());
  }
}
