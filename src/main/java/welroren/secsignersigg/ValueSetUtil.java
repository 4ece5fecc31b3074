package welroren.secsignersigg;

import java.util.Map;

import welroren.secsignerext.FileUtil;

/**
 * The value set of the image types by entry: 1 PNG, 2 JPEG, 3 GIF, told from the data's first
 * bytes as {@link FileUtil#toDataUri} tells them.
 */
public final class ValueSetUtil {

  private static final Map<Integer, String> IMAGE_TYPES = Map.of(1, "image/png", 2, "image/jpeg", 3, "image/gif");

  private ValueSetUtil() {
  }

  /** True when the data are of the image type of one of the entries. */
  public static boolean matchesAny(byte[] data, int[] entries) {
    String dataUri = FileUtil.toDataUri(data);
    for (int entry : entries) {
      if (dataUri.startsWith("data:" + IMAGE_TYPES.get(entry) + ";")) {
        return true;
      }
    }
    return false;
  }

  // --- the signing services (RemoteSignatureService): images of pages and annotations

  /** True when the data are of one of the image types from the first to the last entry. */
  public static boolean isImageType(byte[] data, int first, int last) {
    return data != null && matchesAny(data, java.util.stream.IntStream.rangeClosed(first, last).toArray());
  }

  public static byte[] decodeBase64(String text) {
    return java.util.Base64.getMimeDecoder().decode(text);
  }

  /** The image as a base64 JPEG. */
  public static String toBase64(java.awt.image.RenderedImage image) throws java.io.IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageIO.write(convertToRgb(image), "jpeg", out);
    return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
  }

  /** The image in RGB (JPEG has no alpha channel). */
  public static java.awt.image.BufferedImage convertToRgb(java.awt.image.RenderedImage image) {
    java.awt.image.BufferedImage source = image instanceof java.awt.image.BufferedImage ? (java.awt.image.BufferedImage) image
        : new java.awt.image.BufferedImage(image.getColorModel(), image.copyData(null), image.getColorModel().isAlphaPremultiplied(), null);
    if (source.getType() == java.awt.image.BufferedImage.TYPE_INT_RGB) {
      return source;
    }
    java.awt.image.BufferedImage rgb = new java.awt.image.BufferedImage(source.getWidth(), source.getHeight(),
        java.awt.image.BufferedImage.TYPE_INT_RGB);
    rgb.createGraphics().drawImage(source, 0, 0, java.awt.Color.WHITE, null);
    return rgb;
  }

  /** The image scaled by the factor, smoothly if asked. */
  public static java.awt.image.BufferedImage scale(java.awt.image.RenderedImage image, float factor, boolean smooth) {
    java.awt.image.BufferedImage source = convertToRgb(image);
    int width = Math.max(1, Math.round(source.getWidth() * factor));
    int height = Math.max(1, Math.round(source.getHeight() * factor));
    java.awt.image.BufferedImage scaled = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = scaled.createGraphics();
    g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, smooth
        ? java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC : java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    g.drawImage(source, 0, 0, width, height, null);
    g.dispose();
    return scaled;
  }
}
