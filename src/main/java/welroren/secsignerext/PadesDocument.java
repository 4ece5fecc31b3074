package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A PDF document, signed or to be signed (PAdES), held as its bytes.
 */
public class PadesDocument implements IXmlData {

  private static final byte[] PDF_HEADER = "%PDF-".getBytes(StandardCharsets.US_ASCII);

  private final byte[] content;
  private boolean locked;

  public PadesDocument(byte[] content) {
    this.content = content;
  }

  /** True for bytes that start with the PDF header "%PDF-". */
  public static boolean isPdf(byte[] data) {
    return data != null && data.length >= PDF_HEADER.length
        && Arrays.equals(Arrays.copyOf(data, PDF_HEADER.length), PDF_HEADER);
  }

  /** The bytes of the PDF file. */
  public byte[] getContent() {
    return content;
  }

  /** True once the document may no longer be changed. */
  public boolean isLocked() {
    return locked;
  }

  @Override
  public void setLocked(boolean locked) {
    this.locked = locked;
  }
}
