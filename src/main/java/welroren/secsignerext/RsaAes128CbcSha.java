/*
 * Describes one TLS cipher suite by handing its number and fixed sizes to TlsCipherSuite.
 */
package welroren.secsignerext;

/**
 * TLS_RSA_WITH_AES_128_CBC_SHA (47).
 */
public class RsaAes128CbcSha extends TlsCipherSuite {

  public RsaAes128CbcSha() {
    super(47, 16, 20, new Sha256Digest());
  }
}
