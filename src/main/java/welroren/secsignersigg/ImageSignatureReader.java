package welroren.secsignersigg;

/**
 * The signatures embedded in an image. No image type that {@link ImageUtil} tells carries
 * signatures this build reads, so no image reaches it.
 */
public class ImageSignatureReader {

  public ImageSignatureReader(byte[] image) {
  }

  public int getSignatureCount() {
    throw new UnsupportedOperationException("Signatures embedded in images are not read.");
  }
}
