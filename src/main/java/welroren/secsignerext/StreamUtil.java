package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy helpers.
 */
public final class StreamUtil {

  private StreamUtil() {
  }

  /** Reads the stream to its end and closes it. */
  public static byte[] readFully(InputStream in) throws IOException {
    try (InputStream input = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      input.transferTo(out);
      return out.toByteArray();
    }
  }

  /** Copies all bytes and returns their count. */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    return copy(in, out, -1);
  }

  public static long copyAll(InputStream in, OutputStream out) throws IOException {
    return copy(in, out, -1);
  }

  /** Copies all bytes, feeding them to the digests, and returns their count. */
  public static long copy(InputStream in, OutputStream out, Digest[] digests) throws IOException {
    return copyLimited(in, out, -1, false, digests);
  }

  /**
   * Copies up to limit bytes (all for a negative limit), feeding them to the digests, and returns
   * their count.
   *
   * @param closeOutput closes the output afterwards
   */
  public static long copyLimited(InputStream in, OutputStream out, long limit, boolean closeOutput, Digest[] digests)
      throws IOException {
    byte[] buffer = new byte[8192];
    long copied = 0;
    while (limit < 0 || copied < limit) {
      int max = limit < 0 ? buffer.length : (int) Math.min(buffer.length, limit - copied);
      int read = in.read(buffer, 0, max);
      if (read < 0) {
        break;
      }
      out.write(buffer, 0, read);
      for (Digest digest : digests) {
        digest.update(buffer, 0, read);
      }
      copied += read;
    }
    if (closeOutput) {
      out.close();
    }
    return copied;
  }

  /**
   * Copies up to length bytes (all bytes when length is negative) and returns the count copied.
   */
  public static long copy(InputStream in, OutputStream out, long length) throws IOException {
    return copyLimited(in, out, length, false, new Digest[0]);
  }
}
