package welroren.secsignerext;

import org.bouncycastle.asn1.DERUTF8String;

/**
 * An ASN.1 directory string (UTF8String).
 */
public class Asn1String extends Asn1Object {

  public Asn1String(String value) {
    super(new DERUTF8String(value));
  }
}
