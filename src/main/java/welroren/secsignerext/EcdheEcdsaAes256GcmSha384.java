/*
 * Fixes the TLS cipher suite code 49196 and a Sha384Digest for TlsCipherSuite.
 */
package welroren.secsignerext;

/**
 * TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 (49196).
 */
public class EcdheEcdsaAes256GcmSha384 extends TlsCipherSuite {

  public EcdheEcdsaAes256GcmSha384() {
    super(49196, 32, 0, new Sha384Digest());
  }
}
