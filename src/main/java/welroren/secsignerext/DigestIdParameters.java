package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;

/**
 * The parameters of a composite signature algorithm: the digest algorithm and the digest's id.
 */
public class DigestIdParameters extends Asn1Object {

  public DigestIdParameters(CryptoParams digestAlgorithm, int digestId) {
    super(new DERSequence(new ASN1Encodable[] {digestAlgorithm.toAsn1(), new ASN1Integer(digestId)}));
  }
}
