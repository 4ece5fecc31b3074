package welroren.secsignersigg;

import org.apache.pdfbox.pdmodel.PDPage;

/**
 * A page of a PDF document: its size in points (the media box).
 */
public class PdfPage {

  private final PDPage page;

  public PdfPage(PDPage page) {
    this.page = page;
  }

  public float getWidth() {
    return page.getMediaBox().getWidth();
  }

  public float getHeight() {
    return page.getMediaBox().getHeight();
  }
}
