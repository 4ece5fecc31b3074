package welroren.secsignersigg;

/**
 * TPM 2.0 algorithm identifiers (TPM_ALG_ID) of keys and name hashes.
 */
public final class TpmAlgorithm {

  public static final int TPM_ALG_RSA = 0x0001;
  public static final int TPM_ALG_SHA256 = 0x000B;
  public static final int TPM_ALG_SHA384 = 0x000C;
  public static final int TPM_ALG_SHA512 = 0x000D;
  public static final int TPM_ALG_NULL = 0x0010;
  public static final int TPM_ALG_ECC = 0x0023;

  private TpmAlgorithm() {
  }
}
