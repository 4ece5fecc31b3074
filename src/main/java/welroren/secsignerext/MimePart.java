package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * An uploaded file of a multipart body, received into some store while it is read.
 */
public abstract class MimePart implements Serializable {

  private static final long serialVersionUID = 1L;

  private final MimeHeader header;
  /** The SHA-256 of the received data, set by readBody. */
  protected byte[] hash;
  /** The digest that computed the hash. */
  protected transient Digest digest;

  protected MimePart(MimeHeader header) {
    this.header = header;
  }

  /** Receives the part's body. */
  public abstract void readBody(BufferedInputStream mimeBodyStream, MimeBodyIterator iteratedContent)
      throws IOException;

  /** The received file as the request's resources see it. */
  public abstract UploadedContent createContent();

  public abstract byte[] getHash();

  public String getContentType() {
    return header.getContentType();
  }

  public String getFileName() {
    return header.getFileName();
  }
}
