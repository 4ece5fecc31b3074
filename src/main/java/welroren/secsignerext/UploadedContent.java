package welroren.secsignerext;

/**
 * An uploaded file held outside the memory: its name, type, size and the SHA-256 of its data.
 */
public abstract class UploadedContent extends HttpResponse {

  private final boolean temporary;
  private final byte[] hash;
  private final Digest digest;

  protected UploadedContent(String fileName, String contentType, long size, boolean temporary, byte[] hash,
      Digest digest) {
    super(fileName, contentType, null, null, size, null);
    this.temporary = temporary;
    this.hash = hash;
    this.digest = digest;
  }

  /** True while the content is held only for the request that uploaded it. */
  public boolean isTemporary() {
    return temporary;
  }

  /** The SHA-256 of the uploaded data. */
  public byte[] getHash() {
    return hash;
  }

  public Digest getDigest() {
    return digest;
  }
}
