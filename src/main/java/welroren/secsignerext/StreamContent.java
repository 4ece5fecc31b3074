package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content that is streamed rather than held in memory.
 */
public class StreamContent extends HttpResponse {

  private final InputStream stream;

  public StreamContent(InputStream stream, long length, String fileName, String mimeType) {
    super(fileName, mimeType, null, null, length, null);
    this.stream = stream;
  }

  /**
   * A response body received from a server, read from the stream.
   *
   * @param available the bytes readable without blocking, the length when length is null
   */
  public StreamContent(InputStream stream, long available, Long length, String charset, String fileName,
      String mimeType, CertificateHolder[] certificates) {
    super(null, length == null ? available : length, charset, fileName, mimeType, certificates);
    this.stream = stream;
  }

  public InputStream openStream() throws IOException {
    return stream;
  }
}
