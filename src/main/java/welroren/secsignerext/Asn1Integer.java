/*
 * Wraps a BigInteger as a DER INTEGER, its Bouncy Castle form fixed at construction.
 */
package welroren.secsignerext;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * An ASN.1 INTEGER.
 */
public class Asn1Integer extends Asn1Object {

  public Asn1Integer(BigInteger value) {
    super(new ASN1Integer(value));
  }
}
