package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The TLS Finished message (type 20), whose body is the verify data.
 */
public class FinishedMessage extends HandshakeMessageParser {

  private final byte[] verifyData;

  public FinishedMessage(byte[] verifyData) {
    this.verifyData = verifyData;
  }

  public void writeTo(OutputStream os) throws IOException {
    writeMessage(os, 20, verifyData);
  }

  public byte[] getVerifyData() {
    return verifyData;
  }
}
