package welroren.secsignerext;

/**
 * TLS_AES_256_GCM_SHA384, signed with ecdsa_secp384r1_sha384 or rsa_pss_rsae_sha384 (4866).
 */
public class Tls13Aes256GcmSha384 extends Tls13CipherSuite {

  public Tls13Aes256GcmSha384() {
    super(4866, 32, new Sha384Digest(), 1283, 2053);
  }
}
