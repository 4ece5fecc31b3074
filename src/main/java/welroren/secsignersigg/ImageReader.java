package welroren.secsignersigg;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * The pages (frames) of an image file, e.g. a multi-page TIFF.
 */
public class ImageReader {

  private final javax.imageio.ImageReader reader;

  ImageReader(javax.imageio.ImageReader reader) {
    this.reader = reader;
  }

  public int getPageCount() throws IOException {
    return reader.getNumImages(true);
  }

  public RenderedImage getPage(int index) throws IOException {
    return reader.read(index);
  }
}
