package welroren.secsignerext;

import java.util.jar.Attributes;

/**
 * A file or content to send or received: its bytes, name, modification time, length and the
 * attributes of the archive entry it came from.
 */
public class HttpResponse {

  private final byte[] content;
  private final Long modified;
  private final Long length;
  private final String fileName;
  private final Attributes attributes;
  private final String mimeType;
  private String charset;
  private CertificateHolder[] certificates;

  public HttpResponse(byte[] content, String fileName) {
    this(fileName, null, content, null, null, null);
  }

  /**
   * @param modified the last modification time in milliseconds, null when unknown
   * @param length the content length, null for the length of the content
   * @param mimeType the MIME type, null to derive it from the file name
   */
  public HttpResponse(byte[] content, long modified, Long length, String fileName, Attributes attributes,
      String mimeType) {
    this(fileName, mimeType, content, modified, length, attributes);
  }

  /**
   * A response received from a server.
   *
   * @param length the content length, null for the length of the content
   * @param charset the charset of the content type, null when it names none
   * @param certificates the certificates of the HTTPS server, null for HTTP
   */
  public HttpResponse(byte[] content, Long length, String charset, String fileName, String mimeType,
      CertificateHolder[] certificates) {
    this(fileName, mimeType, content, null, length, null);
    this.charset = charset;
    this.certificates = certificates;
  }

  /**
   * Content of the MIME type, without modification time when modified is null.
   */
  protected HttpResponse(String fileName, String mimeType, byte[] content, Long modified, Long length,
      Attributes attributes) {
    this.content = content;
    this.modified = modified;
    this.length = length;
    this.fileName = fileName;
    this.attributes = attributes;
    this.mimeType = mimeType;
  }

  public byte[] getContent() {
    return content;
  }

  public String getFileName() {
    return fileName;
  }

  /** The last modification time, null when unknown. */
  public Long getLastModified() {
    return modified;
  }

  /** The last modification time, 0 when unknown. */
  public long getModified() {
    return modified == null ? 0 : modified;
  }

  /** The content length. */
  public long getSize() {
    if (length != null) {
      return length;
    }
    return content == null ? 0 : content.length;
  }

  public Long getLength() {
    return getSize();
  }

  public Attributes getAttributes() {
    return attributes;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getCharset() {
    return charset;
  }

  public CertificateHolder[] getCertificates() {
    return certificates;
  }

  /** True when the content is sent packed into a ZIP archive. */
  public boolean isZipped() {
    return false;
  }
}
