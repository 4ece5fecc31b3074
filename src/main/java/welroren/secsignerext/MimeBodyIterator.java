package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the parts of a multipart body one after the other: {@link #nextPart()} gives the header of
 * the next part, {@link #getBodyStream()} its body, which ends before the boundary.
 */
public class MimeBodyIterator {

  private final PushbackInputStream in;
  private final byte[] delimiter;
  private boolean finished;
  /** True until the first delimiter has been read; the bodies consume the later ones. */
  private boolean firstDelimiter = true;
  private boolean bodyEnded = true;

  public MimeBodyIterator(InputStream body, String boundary) throws IOException {
    this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    this.in = new PushbackInputStream(body, delimiter.length + 2);
    // the body begins with the delimiter without its leading line break
    in.unread(new byte[] {'\r', '\n'});
  }

  /** Moves to the next part and returns its header; null after the last part. */
  public MimeHeader nextPart() throws IOException {
    if (!bodyEnded) {
      getBodyStream().transferTo(java.io.OutputStream.nullOutputStream());
    }
    if (finished || !skipDelimiter()) {
      finished = true;
      return null;
    }
    MimeHeader header = new MimeHeader();
    String line;
    while (!(line = readLine()).isEmpty()) {
      header.addLine(line);
    }
    bodyEnded = false;
    return header;
  }

  /** After the first delimiter: true when a part follows, false at the closing "--". */
  private boolean skipDelimiter() throws IOException {
    if (firstDelimiter) {
      firstDelimiter = false;
      if (!readDelimiter()) {
        return false;
      }
    }
    int c1 = in.read();
    int c2 = in.read();
    if (c1 == '-' && c2 == '-') {
      return false;
    }
    if (c1 != '\r' || c2 != '\n') {
      readLine();
    }
    return true;
  }

  private boolean readDelimiter() throws IOException {
    byte[] start = in.readNBytes(delimiter.length);
    return java.util.Arrays.equals(start, delimiter);
  }

  private String readLine() throws IOException {
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') {
      if (c != '\r') {
        sb.append((char) c);
      }
    }
    return sb.toString();
  }

  /** The body of the current part; it ends at the next delimiter. */
  public BufferedInputStream getBodyStream() {
    return new BufferedInputStream(new InputStream() {
      @Override
      public int read() throws IOException {
        if (bodyEnded) {
          return -1;
        }
        int c = in.read();
        if (c < 0) {
          throw new IOException("The multipart body ended inside a part.");
        }
        if (c == delimiter[0]) {
          byte[] rest = new byte[delimiter.length - 1];
          int n = in.readNBytes(rest, 0, rest.length);
          if (n == rest.length && java.util.Arrays.equals(rest, 0, n, delimiter, 1, delimiter.length)) {
            bodyEnded = true;
            return -1;
          }
          in.unread(rest, 0, n);
        }
        return c;
      }
    });
  }
}
