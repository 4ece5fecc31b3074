package welroren.secsignerext;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * The issuer and serial number that name a certificate.
 */
public class IssuerAndSerialNumber extends Asn1Object {

  public IssuerAndSerialNumber(X500Principal issuer, BigInteger serialNumber) {
    super(new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(X500Name.getInstance(issuer.getEncoded()), serialNumber));
  }
}
