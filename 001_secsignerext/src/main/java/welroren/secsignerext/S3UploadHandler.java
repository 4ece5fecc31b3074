package welroren.secsignerext;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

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
    this.contentDir = Objects.requireNonNull(settings.getTransferredFilesContentDir(),
        "Property secsignidportal.transferredfiles.contentdir must have a value.");
    this.bucketName = Objects.requireNonNull(settings.getS3Bucket(), "Property upload.s3.bucket must have a value.");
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
    return new S3MultipartUploadPart(mimeHeader, contentDir, CipherKey.AES_GCM, encryptionKey, s3Client, bucketName,
        "upload/" + UUID.randomUUID());
  }
}
