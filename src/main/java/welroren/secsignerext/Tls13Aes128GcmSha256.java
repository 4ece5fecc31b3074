package welroren.secsignerext;

/**
 * TLS_AES_128_GCM_SHA256, signed with ecdsa_secp256r1_sha256 or rsa_pss_rsae_sha256 (4865).
 */
public class Tls13Aes128GcmSha256 extends Tls13CipherSuite {

  public Tls13Aes128GcmSha256() {
    super(4865, 16, new Sha256Digest(), 1027, 2052);
  }
}
