package welroren.secsignersigg;

import java.nio.ByteBuffer;

import welroren.secsignerext.Digest;
import welroren.secsignerext.Sha256Digest;
import welroren.secsignerext.Sha384Digest;
import welroren.secsignerext.Sha512Digest;

/**
 * The attestation structure that a TPM signs (TPMS_ATTEST of a certify): the extra data and the
 * name of the attested key.
 */
public class CertInfo {

  /** The certified key of a TPMS_CERTIFY_INFO: its name, the name hash algorithm then the hash. */
  public static class Attested {

    private final byte[] name;

    Attested(byte[] name) {
      this.name = name;
    }

    /** A new digest of the name's hash algorithm. */
    public Digest getDigest() {
      int algorithm = ((name[0] & 0xff) << 8) | (name[1] & 0xff);
      switch (algorithm) {
        case TpmAlgorithm.TPM_ALG_SHA256:
          return new Sha256Digest();
        case TpmAlgorithm.TPM_ALG_SHA384:
          return new Sha384Digest();
        case TpmAlgorithm.TPM_ALG_SHA512:
          return new Sha512Digest();
        default:
          throw new IllegalArgumentException("Unsupported TPM name algorithm " + algorithm);
      }
    }
  }

  private final byte[] extraData;
  private final Attested attested;

  /** @param bytes the TPMS_ATTEST structure */
  public CertInfo(byte[] bytes) {
    ByteBuffer in = ByteBuffer.wrap(bytes);
    in.getInt(); // magic
    in.getShort(); // type
    PubArea.sized(in); // qualifiedSigner
    extraData = PubArea.sized(in);
    in.position(in.position() + 17 + 8); // clockInfo, firmwareVersion
    attested = new Attested(PubArea.sized(in));
  }

  public byte[] getExtraData() {
    return extraData;
  }

  public Attested getAttested() {
    return attested;
  }

  public byte[] getAttestedName() {
    return attested.name;
  }
}
