package welroren.secsignersigg;

import java.security.spec.NamedParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * The CMS signatures of a document (those of a PDF document, or a CMS signature): per signer the
 * hash it signed (its message digest), the hash algorithm and the signing time.
 */
public class SignatureVerifier {

  private final List<SignerInformation> signers = new ArrayList<>();
  private final List<Date> times = new ArrayList<>();

  SignatureVerifier(List<CMSSignedData> signatures, List<Date> pdfTimes) {
    for (int i = 0; i < signatures.size(); i++) {
      for (SignerInformation signer : signatures.get(i).getSignerInfos().getSigners()) {
        signers.add(signer);
        times.add(pdfTimes.get(i));
      }
    }
  }

  public int getSignerCount() {
    return signers.size();
  }

  public byte[] getSignatureHash(int index) {
    SignerInformation signer = signers.get(index);
    return signer.getSignedAttributes() == null ? null : ASN1OctetString.getInstance(
        signer.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets();
  }

  /** The hash algorithm; its name as "SHA256". */
  public NamedParameterSpec getHashAlgorithm(int index) {
    return new NamedParameterSpec(new DefaultAlgorithmNameFinder().getAlgorithmName(signers.get(index).getDigestAlgorithmID()));
  }

  /** The signing time the PDF signature notes, null for none. */
  public Date getSigningTime(int index) {
    return times.get(index);
  }
}
