/*
 * Creates the MIME parts that store uploads as encrypted S3 objects, and decrypts such objects
 * again. The constructor reads all settings once; the client, bucket, key and staging directory
 * are then shared by every part and by read. Each part gets its own object key, and read expects
 * the stored layout of IV, then AES-GCM ciphertext and tag.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Creates the parts that receive file uploads encrypted into the S3 content store of the settings
 * (upload.s3.*), cut into multipart-upload parts through temporary files in the transferred-files
 * directory.
 */
public class S3UploadHandler implements MimePartFactory {

  private final AmazonS3 s3Client;
  private final String bucketName;
  private final byte[] encryptionKey;
  private final String contentDir;

  public S3UploadHandler(final RequestContext requestContext) {
    PoolSettings settings = requestContext.getSettings();
    // A missing setting fails here with a NullPointerException naming the property, not later
    // during an upload.
    this.contentDir = Objects.requireNonNull(settings.getTransferredFilesContentDir(),
        "Property secsignidportal.transferredfiles.contentdir must have a value.");
    this.bucketName = Objects.requireNonNull(settings.getS3Bucket(), "Property upload.s3.bucket must have a value.");
    // The length of the hex key sets the AES size, e.g. 64 hex digits give 32 bytes; a length AES
    // rejects only fails at cipher init in read.
    this.encryptionKey = HexUtil.decode(Objects.requireNonNull(settings.getS3EncryptionKey(),
        "Property upload.s3.encryptionKey must have a value."));
    this.s3Client = AmazonS3ClientBuilder.standard()
        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(settings.getS3Endpoint(),
            settings.getS3Region()))
        .withPathStyleAccessEnabled(true)
        .withCredentials(new AWSStaticCredentialsProvider(
            new BasicAWSCredentials(settings.getS3AccessKey(), settings.getS3SecretKey())))
        .build();
  }

  @Override
  public MimePart createMimePart(final MimeHeader mimeHeader, final MimeBodyIterator iteratedContent)
      throws IOException {
    // A random key under upload/ keeps concurrent uploads from sharing an object.
    return new S3MultipartUploadPart(mimeHeader, contentDir, CipherKey.AES_GCM, encryptionKey, s3Client, bucketName,
        "upload/" + UUID.randomUUID());
  }

  /** The plain bytes of the object: it holds the IV, then the AES-GCM ciphertext with its tag. */
  public byte[] read(final String objectKey) {
    final CipherKey params = CipherKey.AES_GCM;
    try (InputStream in = s3Client.getObject(bucketName, objectKey).getObjectContent()) {
      final byte[] stored = in.readAllBytes();
      final Cipher cipher = Cipher.getInstance(params.getTransformation());
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, params.getKeyAlgorithm()),
          new GCMParameterSpec(params.getTagBits(), stored, 0, params.getIvLength()));
      // The rest is ciphertext with the tag; GCM checks the tag, so a wrong key or an altered
      // object throws instead of returning bytes.
      return cipher.doFinal(stored, params.getIvLength(), stored.length - params.getIvLength());
    } catch (IOException e) {
      // This is unchecked because read declares no exceptions.
      throw new UncheckedIOException("Cannot read the uploaded object " + objectKey, e);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot decrypt the uploaded object " + objectKey, e);
    }
  }
}
