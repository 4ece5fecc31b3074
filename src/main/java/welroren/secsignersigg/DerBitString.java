package welroren.secsignersigg;

import org.bouncycastle.asn1.DERBitString;

/**
 * A DER BIT STRING.
 */
public class DerBitString extends DERBitString {

  /** @param padBits the unused bits of the last byte */
  public DerBitString(byte padBits, byte[] data) {
    super(data, padBits);
  }
}
