package welroren.secsignerext;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Data to digest or verify, read from a stream.
 */
public class DataStream extends FilterInputStream {

  public DataStream(InputStream in) {
    super(in);
  }
}
