/*
 * Opens image bytes with the first ImageIO reader that recognizes the stream and wraps that reader
 * in this package's ImageReader.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Opens image files with the JDK's image readers.
 */
public final class ImageReaderFactory {

  private ImageReaderFactory() {
  }

  public static ImageReader create(byte[] data) throws IOException {
    ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
    Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(in);
    if (!readers.hasNext()) {
      // No reader takes the stream, so it is closed here before the exception.
      in.close();
      throw new IOException("No reader for the image.");
    }
    javax.imageio.ImageReader reader = readers.next();
    // The stream stays open and belongs to the reader from here on.
    reader.setInput(in);
    return new ImageReader(reader);
  }
}
