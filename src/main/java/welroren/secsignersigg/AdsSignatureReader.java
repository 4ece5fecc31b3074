package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Reads the CMS signature a remote signature provider returns (with Bouncy Castle): per signer, in
 * order, its certificate and its signature value.
 */
public class AdsSignatureReader {

  private final CMSSignedData signedData;
  private final List<SignerInformation> signers;

  public AdsSignatureReader(byte[] signature) throws IOException {
    try {
      signedData = new CMSSignedData(signature);
    } catch (CMSException | RuntimeException e) {
      throw new IOException("No CMS signature: " + e.getMessage(), e);
    }
    signers = new ArrayList<>(signedData.getSignerInfos().getSigners());
  }

  /** The certificate of the signer that the signature carries. */
  @SuppressWarnings("unchecked")
  public EncodedCertificate2 getSignerCertificate(int index) throws IOException {
    for (X509CertificateHolder certificate : (Iterable<X509CertificateHolder>) signedData.getCertificates()
        .getMatches(signers.get(index).getSID())) {
      try {
        return new EncodedCertificate2(certificate.getEncoded());
      } catch (ParseException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
    throw new IOException("The signature does not carry the certificate of signer " + index + ".");
  }

  public byte[] getSignatureValue(int index) {
    return signers.get(index).getSignature();
  }
}
