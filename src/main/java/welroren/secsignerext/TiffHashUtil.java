package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * What a TIFF page's signature covers: the SHA-256 of its IFD entries (but a signature) and of its
 * image strips.
 */
public final class TiffHashUtil {

  private TiffHashUtil() {
  }

  /**
   * @param page the offset of the page's IFD
   * @param file the file's bytes in its byte order ({@link TiffDocument#getOptions})
   */
  public static byte[] hash(int page, ByteBuffer file) throws NoSuchAlgorithmException {
    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    int count = file.getShort(page);
    int stripOffsets = -1;
    int stripCounts = -1;
    int strips = 0;
    for (int i = 0; i < count; i++) {
      int entry = page + 2 + 12 * i;
      int tag = file.getShort(entry) & 0xFFFF;
      if (TiffDocument.SIGNATURE_TAG != tag) {
        sha256.update(file.array(), entry, 12);
      }
      if (273 == tag || 279 == tag) {
        strips = file.getInt(entry + 4);
        boolean isShort = 3 == file.getShort(entry + 2);
        int values = (isShort ? 2 : 4) * strips > 4 ? file.getInt(entry + 8) : entry + 8;
        int first = isShort ? -values - 1 : values;
        if (273 == tag) {
          stripOffsets = first;
        } else {
          stripCounts = first;
        }
      }
    }
    for (int i = 0; i < strips && stripOffsets != -1 && stripCounts != -1; i++) {
      int offset = value(file, stripOffsets, i);
      sha256.update(file.array(), offset, value(file, stripCounts, i));
    }
    return sha256.digest();
  }

  /** The i-th value of a list of LONGs at the offset, or of SHORTs at -offset-1. */
  private static int value(ByteBuffer file, int list, int i) {
    return list < 0 ? file.getShort(-list - 1 + 2 * i) & 0xFFFF : file.getInt(list + 4 * i);
  }
}
