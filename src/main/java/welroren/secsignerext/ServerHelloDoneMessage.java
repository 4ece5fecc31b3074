package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The TLS ServerHelloDone (type 14), which has no content.
 */
public class ServerHelloDoneMessage extends HandshakeMessageParser {

  public static void write(OutputStream os) throws IOException {
    writeMessage(os, 14, new byte[0]);
  }
}
