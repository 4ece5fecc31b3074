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

  /**
   * Copies up to length bytes (all bytes when length is negative) and returns the count copied.
   */
  public static long copy(InputStream in, OutputStream out, long length) throws IOException {
    byte[] buffer = new byte[8192];
    long copied = 0;
    while (length < 0 || copied < length) {
      int max = length < 0 ? buffer.length : (int) Math.min(buffer.length, length - copied);
      int read = in.read(buffer, 0, max);
      if (read < 0) {
        break;
      }
      out.write(buffer, 0, read);
      copied += read;
    }
    return copied;
  }
}
