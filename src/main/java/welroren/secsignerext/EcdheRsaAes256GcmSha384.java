/*
 * Fixes the TLS cipher suite code 49200 and a Sha384Digest for TlsCipherSuite.
 */
package welroren.secsignerext;

/**
 * TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 (49200).
 */
public class EcdheRsaAes256GcmSha384 extends TlsCipherSuite {

  public EcdheRsaAes256GcmSha384() {
    super(49200, 32, 0, new Sha384Digest());
  }
}
