package welroren.secsignersigg;

/**
 * The page, signature and closing access of a PDF document (see welroren.secsignerext.PdfDocument).
 */
public interface PdfAccess {

  /** The page of the index (from 0), null when there is none. */
  PdfPage getPage(int index);

  /** Puts the CMS signature into the place that preparing the signature made for it. */
  void insertSignature(byte[] signature);

  /** Frees the document; quietly: errors are not reported. */
  void close(boolean quiet);
}
