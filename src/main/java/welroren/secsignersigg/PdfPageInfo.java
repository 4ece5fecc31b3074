package welroren.secsignersigg;

import java.util.Map;

import org.apache.pdfbox.pdmodel.PDPage;

/**
 * The dimensions of a page of a PDF document.
 */
public class PdfPageInfo {

  private final PDPage page;

  public PdfPageInfo(PDPage page) {
    this.page = page;
  }

  /** Width and height in points and the rotation in degrees. */
  public Map<String, Object> toDimensions() {
    return Map.of("width", page.getMediaBox().getWidth(), "height", page.getMediaBox().getHeight(),
        "rotation", page.getRotation());
  }
}
