package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import welroren.secsignerext.PdfDocument;
import welroren.secsignerext.PdfException;

/**
 * Renders the pages of a PDF document to RGB images.
 */
public class PdfPageRenderer {

  private PDFRenderer renderer;

  public PdfPageRenderer(PdfDocument document) {
    renderer = new PDFRenderer(document.getDocument());
  }

  /** The page of the index at the scale (1: 72 dpi). */
  public BufferedImage render(int pageIndex, float scale) {
    try {
      return renderer.renderImage(pageIndex, scale, ImageType.RGB);
    } catch (IOException e) {
      throw new PdfException("Cannot render page " + pageIndex + ": " + e.getMessage(), e);
    }
  }

  /** Drops the renderer's caches. */
  public void dispose() {
    renderer = null;
  }
}
