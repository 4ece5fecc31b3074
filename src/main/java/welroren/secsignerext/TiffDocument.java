package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A TIFF file read by {@link TiffReader}; a page is the offset of its IFD. Signatures are added to
 * pages (CMS SignedData in the private tag {@value #SIGNATURE_TAG}): the file keeps its bytes and
 * gets, at its end, a copy of each signed page's IFD with the signature, which takes the old IFD's
 * place in the chain.
 */
public class TiffDocument {

  /** The tag of a page's signature. */
  public static final int SIGNATURE_TAG = 0xC0DE;

  private final ByteBuffer data;
  private final List<Integer> pages;
  private final Map<Integer, byte[]> signatures = new HashMap<>();

  TiffDocument(ByteBuffer data, List<Integer> pages) {
    this.data = data;
    this.pages = pages;
  }

  public int getPageCount() {
    return pages.size();
  }

  /** The offset of the page's IFD. */
  public int getPage(int index) {
    return pages.get(index);
  }

  /** The file's bytes in its byte order. */
  public ByteBuffer getOptions() {
    return data.duplicate().order(data.order());
  }

  public void addSignature(byte[] signedData, int page) {
    signatures.put(page, signedData);
  }

  public byte[] toBytes() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(data.array(), 0, data.capacity());
    ByteBuffer file = ByteBuffer.wrap(data.array().clone()).order(data.order());
    int pointer = 4;
    for (int i = 0; i < pages.size(); i++) {
      int ifd = pages.get(i);
      int count = file.getShort(ifd);
      int next = ifd + 2 + 12 * count;
      byte[] signature = signatures.get(i);
      if (null != signature) {
        int signatureOffset = align(out);
        out.write(signature, 0, signature.length);
        int newIfd = align(out);
        ByteBuffer copy = ByteBuffer.allocate(2 + 12 * (count + 1) + 4).order(data.order());
        copy.putShort((short) (count + 1));
        copy.put(data.array(), ifd + 2, 12 * count);
        copy.putShort((short) SIGNATURE_TAG).putShort((short) 7).putInt(signature.length).putInt(signatureOffset);
        copy.putInt(data.getInt(next));
        out.write(copy.array(), 0, copy.capacity());
        patch(out, file, pointer, newIfd);
        pointer = newIfd + 2 + 12 * (count + 1);
      } else {
        pointer = next;
      }
    }
    byte[] result = out.toByteArray();
    System.arraycopy(file.array(), 0, result, 0, file.capacity());
    return result;
  }

  /** Points the IFD pointer at the offset to the new IFD, in the file or in a copy written. */
  private void patch(ByteArrayOutputStream out, ByteBuffer file, int pointer, int target) {
    if (pointer < file.capacity()) {
      file.putInt(pointer, target);
    } else {
      byte[] written = out.toByteArray();
      ByteBuffer.wrap(written).order(data.order()).putInt(pointer, target);
      out.reset();
      out.write(written, 0, written.length);
    }
  }

  private static int align(ByteArrayOutputStream out) {
    if (1 == out.size() % 2) {
      out.write(0);
    }
    return out.size();
  }
}
