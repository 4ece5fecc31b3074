package welroren.secsignerext;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * A signature embedded in a signed PDF document, with the document.
 */
public class PdfSignature extends SignatureInfo {

  private final PadesDocument pdfDocument;

  public PdfSignature(List<X509Certificate> certificates, List<Date> signTimes, int verifyStatus,
      PadesDocument pdfDocument) {
    super(certificates, signTimes, verifyStatus);
    this.pdfDocument = pdfDocument;
  }

  public PadesDocument getPdfDocument() {
    return pdfDocument;
  }
}
