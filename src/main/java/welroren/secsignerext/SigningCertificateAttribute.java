/*
 * Builds the signing-certificate-v2 value from the signer's certificate sources: each certificate
 * becomes one ESSCertIDv2 entry, in input order, and the superclass receives them as a one-value
 * set.
 */
package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;

/**
 * The signed attribute signing-certificate-v2: the SHA-256 hash, issuer and serial number of the
 * signer's certificates.
 */
public class SigningCertificateAttribute extends Attribute {

  public SigningCertificateAttribute(OcspResponseSource[] certificates) {
    super(CryptoParams.of(CryptoParams.SIGNING_CERTIFICATE_V2), valueSet(value(certificates)));
  }

  private static SigningCertificateV2 value(OcspResponseSource[] certificates) {
    // Entry i belongs to certificate i; an empty array yields a value with no entries.
    ESSCertIDv2[] ids = new ESSCertIDv2[certificates.length];
    try {
      for (int i = 0; i < ids.length; i++) {
        OcspResponseSource certificate = certificates[i];
        // ESSCertIDv2 built from a hash and IssuerSerial alone takes SHA-256 as its default hash
        // algorithm, so this digest must stay SHA-256.
        ids[i] = new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()),
            new IssuerSerial(new GeneralNames(new GeneralName(X500Name.getInstance(certificate.getIssuer().getEncoded()))),
                new ASN1Integer(certificate.getSerialNumber())));
      }
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is rethrown unchecked.
      throw new IllegalStateException(e);
    }
    return new SigningCertificateV2(ids);
  }
}
