/*
 * Wraps bytes as an ASN.1 OCTET STRING; getOctets returns the very array passed to the
 * constructor.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.DEROctetString;

/**
 * An ASN.1 OCTET STRING.
 */
public class Asn1OctetString extends Asn1Object {

  private final byte[] octets;

  public Asn1OctetString(byte[] octets) {
    super(new DEROctetString(octets));
    this.octets = octets;
  }

  public byte[] getOctets() {
    return octets;
  }
}
