package welroren.secsignerext;

/**
 * An uploaded file received encrypted into an object of the S3 content store.
 */
public class S3ObjectContent extends UploadedContent {

  private final String objectKey;

  public S3ObjectContent(String objectKey, long size, boolean temporary, String contentType, String fileName,
      byte[] hash, Digest digest) {
    super(fileName, contentType, size, temporary, hash, digest);
    this.objectKey = objectKey;
  }

  /** The key of the object in the bucket. */
  public String getObjectKey() {
    return objectKey;
  }

  /** The bytes of the file, read back from the bucket and decrypted. */
  @Override
  public byte[] getContent() {
    return ((S3UploadHandler) RequestContext.getInstance().getMimePartFactory()).read(objectKey);
  }
}
