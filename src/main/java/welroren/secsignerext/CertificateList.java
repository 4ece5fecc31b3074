package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The certificate set of a signed data: certificates and, tagged [2], attribute certificates.
 */
public class CertificateList extends Asn1Collection {

  public CertificateList() {
    super(false);
  }

  @Override
  public OcspResponseSource get(int index) {
    return (OcspResponseSource) super.get(index);
  }

  @Override
  protected ASN1Encodable toAsn1(Asn1Object element) {
    return element instanceof CrlRevocationSource ? new DERTaggedObject(false, 2, element.toAsn1()) : element.toAsn1();
  }
}
