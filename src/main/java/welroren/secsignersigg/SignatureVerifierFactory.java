package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Reads the CMS signatures of a signed PDF document or of a CMS signature.
 */
public final class SignatureVerifierFactory {

  private SignatureVerifierFactory() {
  }

  /**
   * @param document the signed PDF document or the CMS signature
   * @param content the detached content of a CMS signature; not needed to read the signers
   * @param strict not used: every signature is read
   * @throws SignatureVerificationException -9 when the document holds no signature
   */
  public static SignatureVerifier create(byte[] document, byte[] content, boolean strict)
      throws SignatureVerificationException, IOException, CMSException {
    List<CMSSignedData> signatures = new ArrayList<>();
    List<Date> times = new ArrayList<>();
    if (HtmlTemplateUtils.isPdf(document)) {
      try (PDDocument pdf = Loader.loadPDF(document)) {
        for (PDSignature signature : pdf.getSignatureDictionaries()) {
          signatures.add(new CMSSignedData(SignatureChecker.withoutPadding(signature.getContents(document))));
          times.add(signature.getSignDate() == null ? null : signature.getSignDate().getTime());
        }
      }
    } else if (HtmlTemplateUtils.isSignedData(document)) {
      signatures.add(new CMSSignedData(document));
      times.add(null);
    }
    if (signatures.isEmpty()) {
      throw new SignatureVerificationException("The document holds no signature.", -9);
    }
    return new SignatureVerifier(signatures, times);
  }
}
