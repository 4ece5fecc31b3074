/*
 * Encodes the signer's attribute certificates as the signer-attributes signed attribute and reads
 * them back from such a value. Each certificate becomes one element of a DER SEQUENCE, explicitly
 * tagged [1]; reading keeps only the elements with tag 1.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The signed attribute signer-attributes with the signer's attribute certificates (certified
 * attributes, [1]).
 */
public class RevocationSourcesAttribute extends Attribute {

  public RevocationSourcesAttribute(CrlRevocationSource[] attributeCertificates) {
    super(CryptoParams.of(CryptoParams.SIGNER_ATTRIBUTES), valueSet(value(attributeCertificates)));
  }

  private static ASN1Encodable value(CrlRevocationSource[] attributeCertificates) {
    ASN1EncodableVector certified = new ASN1EncodableVector();
    for (CrlRevocationSource certificate : attributeCertificates) {
      // Explicit tagging keeps each certificate's own encoding whole inside the [1] wrapper, which
      // getExplicitBaseObject unwraps when reading.
      certified.add(new DERTaggedObject(true, 1, certificate.toAsn1()));
    }
    return new DERSequence(certified);
  }

  /** The attribute certificates in the value of a signer-attributes attribute. */
  static CrlRevocationSource[] getAttributeCertificates(ASN1Encodable value) {
    List<CrlRevocationSource> certificates = new ArrayList<>();
    for (ASN1Encodable element : ASN1Sequence.getInstance(value)) {
      ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(element);
      // Elements with any other tag are skipped, so they never appear in the result.
      if (tagged.getTagNo() == 1) {
        certificates.add(new CrlRevocationSource(
            org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(tagged.getExplicitBaseObject())));
      }
    }
    // An empty sequence, or one without tag 1, gives an empty array, not null.
    return certificates.toArray(new CrlRevocationSource[0]);
  }
}
