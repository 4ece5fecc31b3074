package welroren.secsignersigg;

import java.nio.ByteBuffer;

/**
 * The public area of a TPM key (TPMT_PUBLIC): its type and its unique field, the RSA modulus or the
 * EC point x followed by y.
 */
public class PubArea {

  private final int type;
  private final byte[] unique;

  /** @param bytes the TPMT_PUBLIC structure */
  public PubArea(byte[] bytes) {
    ByteBuffer in = ByteBuffer.wrap(bytes);
    type = in.getShort() & 0xffff;
    in.getShort(); // nameAlg
    in.getInt(); // objectAttributes
    sized(in); // authPolicy
    if ((in.getShort() & 0xffff) != TpmAlgorithm.TPM_ALG_NULL) { // symmetric
      in.getInt(); // keyBits, mode
    }
    if ((in.getShort() & 0xffff) != TpmAlgorithm.TPM_ALG_NULL) { // scheme
      in.getShort(); // its hash
    }
    if (type == TpmAlgorithm.TPM_ALG_RSA) {
      in.getShort(); // keyBits
      in.getInt(); // exponent
      unique = sized(in);
    } else {
      in.getShort(); // curveID
      if ((in.getShort() & 0xffff) != TpmAlgorithm.TPM_ALG_NULL) { // kdf
        in.getShort(); // its hash
      }
      byte[] x = sized(in);
      byte[] y = sized(in);
      unique = ByteBuffer.allocate(x.length + y.length).put(x).put(y).array();
    }
  }

  /** Reads a TPM2B structure: a two-byte size, then the bytes. */
  static byte[] sized(ByteBuffer in) {
    byte[] bytes = new byte[in.getShort() & 0xffff];
    in.get(bytes);
    return bytes;
  }

  public int getType() {
    return type;
  }

  public byte[] getUnique() {
    return unique;
  }
}
