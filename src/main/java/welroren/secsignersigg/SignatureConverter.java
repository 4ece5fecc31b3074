package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

/**
 * Converts signatures between encodings.
 */
public final class SignatureConverter {

  private SignatureConverter() {
  }

  /** The ECDSA signature r || s (halves of equal length) as X9.62 encodes it: SEQUENCE {r, s}. */
  public static byte[] toX962(byte[] signature) throws IOException {
    int half = signature.length / 2;
    return new DERSequence(new ASN1Integer[] {new ASN1Integer(new BigInteger(1, Arrays.copyOf(signature, half))),
        new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length)))}).getEncoded();
  }
}
