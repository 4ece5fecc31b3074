/*
 * Holds the single shared ASN.1 NULL; the private constructor allows no other instance.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.DERNull;

/**
 * The ASN.1 NULL.
 */
public final class Asn1Null extends Asn1Object {

  public static final Asn1Null INSTANCE = new Asn1Null();

  private Asn1Null() {
    super(DERNull.INSTANCE);
  }
}
