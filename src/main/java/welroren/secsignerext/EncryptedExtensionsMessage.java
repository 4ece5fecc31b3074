package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The TLS 1.3 EncryptedExtensions (type 8). A client reads nothing from it.
 */
public class EncryptedExtensionsMessage extends HandshakeMessageParser {

  private final String alpn;
  private final byte[] extensionResponse;

  /**
   * @param alpn the ALPN protocol to confirm, or null
   * @param extensionResponse raw extensions to send, or null
   */
  public EncryptedExtensionsMessage(String alpn, byte[] extensionResponse) {
    this.alpn = alpn;
    this.extensionResponse = extensionResponse;
  }

  public void writeTo(OutputStream os) throws IOException {
    ByteArrayOutputStream ext = new ByteArrayOutputStream();
    if (null != alpn) {
      putAlpn(ext, alpn);
    }
    if (null != extensionResponse) {
      ext.writeBytes(extensionResponse);
    }
    writeMessage(os, 8, vector(2, ext.toByteArray()));
  }
}
