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

  public InputStream openStream() throws IOException {
    return stream;
  }
}
