/*
 * Wraps a DER structure that is either an X.509 CRL or an attribute certificate and answers the
 * OcspResponseSource queries for both. Every accessor branches on isCrl, which tests the type of
 * the value kept by the superclass, so a value of any other type makes the casts fail. Issuer,
 * serial number, expiry date and extensions come from the matching fields of either kind, while
 * getRevocationDate and getCertificateSerial apply to only one of them.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AttCertIssuer;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.V2Form;

/**
 * An attribute certificate (of a signer, with its roles and restrictions) or a CRL, as its DER
 * encoding is: a store and a signed data hold both kinds.
 */
public class CrlRevocationSource extends OcspResponseSource {

  public CrlRevocationSource(byte[] encoded) throws IOException {
    super(parse(encoded));
  }

  /**
   * Takes an already parsed value unchecked; it must be a CertificateList or an
   * AttributeCertificate.
   */
  CrlRevocationSource(ASN1Encodable value) {
    super(value);
  }

  /** A CRL when the encoding is one, else an attribute certificate. */
  private static ASN1Encodable parse(byte[] encoded) throws IOException {
    ASN1Primitive primitive = ASN1Primitive.fromByteArray(encoded);
    // A CRL is tried first; getInstance rejects a structure of the wrong shape with one of the
    // caught exceptions. Only when both attempts fail does the second error become an IOException.
    try {
      return CertificateList.getInstance(primitive);
    } catch (IllegalArgumentException | ClassCastException notCrl) {
      try {
        return AttributeCertificate.getInstance(primitive);
      } catch (IllegalArgumentException | ClassCastException e) {
        throw new IOException("Neither a CRL nor an attribute certificate: " + e.getMessage(), e);
      }
    }
  }

  public boolean isCrl() {
    return toAsn1() instanceof CertificateList;
  }

  private AttributeCertificate getAttributeCertificate() {
    return (AttributeCertificate) toAsn1();
  }

  private TBSCertList getCrl() {
    return ((CertificateList) toAsn1()).getTBSCertList();
  }

  @Override
  public X500Principal getIssuer() {
    try {
      if (isCrl()) {
        return new X500Principal(getCrl().getIssuer().getEncoded());
      }
      AttCertIssuer issuer = getAttributeCertificate().getAcinfo().getIssuer();
      // An issuer given as V2Form names itself through its issuerName; otherwise the field is read
      // as plain GeneralNames. The first directory name wins, and none gives null.
      GeneralNames names = issuer.getIssuer() instanceof V2Form ? ((V2Form) issuer.getIssuer()).getIssuerName()
          : GeneralNames.getInstance(issuer.getIssuer());
      for (GeneralName name : names.getNames()) {
        if (name.getTagNo() == GeneralName.directoryName) {
          return new X500Principal(name.getName().toASN1Primitive().getEncoded());
        }
      }
      return null;
    } catch (IOException e) {
      // The checked IOException of getEncoded is rethrown unchecked to fit the overridden
      // signature.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public BigInteger getSerialNumber() {
    if (!isCrl()) {
      return getAttributeCertificate().getAcinfo().getSerialNumber().getValue();
    }
    // A CRL's serial number is its cRLNumber extension, null when it is missing or the CRL has no
    // extensions.
    Extension number = getExtensions() == null ? null : getExtensions().getExtension(Extension.cRLNumber);
    return number == null ? null : ASN1Integer.getInstance(number.getParsedValue()).getValue();
  }

  /** The serial number of the certificate that an attribute certificate belongs to (its holder). */
  public BigInteger getCertificateSerial() {
    // Null for a CRL, or for an attribute certificate whose holder is not given by a base
    // certificate ID.
    return isCrl() || getAttributeCertificate().getAcinfo().getHolder().getBaseCertificateID() == null ? null
        : getAttributeCertificate().getAcinfo().getHolder().getBaseCertificateID().getSerial().getValue();
  }

  /** The end of the attribute certificate's validity; a CRL's next update. */
  public Date getExpiryDate() {
    try {
      // nextUpdate is optional in a CRL, so the result may be null; a date that cannot be parsed
      // is rethrown unchecked.
      return isCrl() ? (getCrl().getNextUpdate() == null ? null : getCrl().getNextUpdate().getDate())
          : getAttributeCertificate().getAcinfo().getAttrCertValidityPeriod().getNotAfterTime().getDate();
    } catch (java.text.ParseException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The date on which a CRL revokes the serial number; null when it does not list it. */
  public Date getRevocationDate(BigInteger serialNumber) {
    // Only for a CRL: on an attribute certificate, getCrl throws ClassCastException. The first
    // entry whose serial number equals the argument wins; CrlDateLookup compares the dates across
    // several CRLs.
    for (TBSCertList.CRLEntry entry : getCrl().getRevokedCertificates()) {
      if (entry.getUserCertificate().getValue().equals(serialNumber)) {
        return entry.getRevocationDate().getDate();
      }
    }
    return null;
  }

  @Override
  protected Extensions getExtensions() {
    return isCrl() ? getCrl().getExtensions() : getAttributeCertificate().getAcinfo().getExtensions();
  }

  /** An attribute certificate: the values of its attributes of the type, or else its extension's. */
  @Override
  public ExtensionValue[] getExtensionValues(CryptoParams type) {
    List<ExtensionValue> values = new ArrayList<>();
    // Collects every value of every attribute of the type, so repeated attributes add up. Only
    // when none is found, which is always the case for a CRL, does the superclass's extension
    // lookup answer.
    if (!isCrl()) {
      ASN1Sequence attributes = getAttributeCertificate().getAcinfo().getAttributes();
      for (ASN1Encodable element : attributes) {
        Attribute attribute = Attribute.getInstance(element);
        if (attribute.getAttrType().equals(type.getOid())) {
          for (ASN1Encodable value : attribute.getAttributeValues()) {
            values.add(ExtensionValue.of(type, value));
          }
        }
      }
    }
    return values.isEmpty() ? super.getExtensionValues(type) : values.toArray(new ExtensionValue[0]);
  }

  @Override
  public String toString() {
    // getIssuer and getSerialNumber may be null here and are then printed as "null".
    return (isCrl() ? "CRL" : "attribute certificate") + " of " + getIssuer() + " (SN=" + getSerialNumber() + ")";
  }
}
