/*
 * Fixes the TLS cipher suite code 49195 and a Sha256Digest for TlsCipherSuite.
 */
package welroren.secsignerext;

/**
 * TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 (49195).
 */
public class EcdheEcdsaAes128GcmSha256 extends TlsCipherSuite {

  public EcdheEcdsaAes128GcmSha256() {
    super(49195, 16, 0, new Sha256Digest());
  }
}
