/*
 * Posts multipart bodies to the running server's UploadProbe resource and checks what the server
 * reports for each part: size, SHA-256 and where it was stored. With upload.store set to file,
 * parts land in this class's temporary directory; with s3, an S3Proxy over an in-memory blob store
 * is started once, and the stored objects are decrypted here with the configured AES key and
 * compared with the data. Store settings are switched through the shared TestServer.properties and
 * set back to file in finally blocks, so the next test sees the file store again.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Multipart uploads to the running server, received into temporary files or the S3 store.
 */
class UploadTest {

  /**
   * Handed to the server as the directory for transferred files; the first test expects stored
   * files directly in it.
   */
  @TempDir
  static Path contentDir;

  @BeforeAll
  static void start() throws Exception {
    TestServer.properties.setProperty("secsignidportal.transferredfiles.contentdir", contentDir.toString());
    TestServer.start();
  }

  /**
   * Deterministic data: the same size and seed always give the same bytes.
   */
  static byte[] bytes(int size, int seed) {
    byte[] data = new byte[size];
    new java.util.Random(seed).nextBytes(data);
    return data;
  }

  /** POSTs the files as file1, file2 and a comment field to the test resource that takes uploads. */
  static JSONObject upload(byte[] file1, byte[] file2) throws Exception {
    // Boundary text that none of the payloads contains, so only the real delimiters end a part.
    String boundary = "----b0undary";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[][] files = {file1, file2};
    // Each file part has its own field name, file name and octet-stream type; the CRLF after the
    // bytes belongs to the next delimiter, not to the file.
    for (int i = 0; i < 2; i++) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + (i + 1) + "\"; filename=\"f"
          + (i + 1) + ".bin\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      body.write(files[i]);
      body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    // The plain comment field follows the files, then the closing delimiter with its trailing
    // dashes.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"comment\"\r\n\r\nhello\r\n--" + boundary
        + "--\r\n").getBytes(StandardCharsets.UTF_8));
    // Sent without a cookie, on a new client, to UploadProbe on the server's port.
    java.net.http.HttpResponse<String> r = HttpClient.newHttpClient().send(java.net.http.HttpRequest
        .newBuilder(URI.create("http://localhost:" + TestServer.port + "/rest/v1/UploadProbe"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(BodyPublishers.ofByteArray(body.toByteArray())).build(), BodyHandlers.ofString());
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  static String sha256(byte[] data) throws Exception {
    return HexUtil.encode(MessageDigest.getInstance("SHA-256").digest(data));
  }

  @Test
  void partsLandInTemporaryFilesWithTheirHash() throws Exception {
    // the second file holds the boundary's start without the boundary, which must stay data
    byte[] file1 = bytes(100_000, 1);
    // Holds a CRLF followed by two dashes, the start of a delimiter line but without the boundary
    // text, so the server must keep it as file content.
    byte[] file2 = "line\r\n--not the boundary\r\n".getBytes(StandardCharsets.UTF_8);
    JSONObject seen = upload(file1, file2);
    assertEquals("hello", seen.getString("comment"));
    for (Object[] expected : new Object[][] {{"file1", file1}, {"file2", file2}}) {
      JSONObject file = seen.getJSONObject((String) expected[0]);
      byte[] data = (byte[]) expected[1];
      assertEquals(data.length, file.getLong("size"));
      assertEquals(sha256(data), file.getString("sha256"));
      Path stored = Path.of(file.getString("store"));
      // Stored files must sit directly in this class's content directory.
      assertEquals(contentDir, stored.getParent());
      assertArrayEquals(data, Files.readAllBytes(stored));
    }
  }

  /**
   * 64 hex digits make a 32-byte AES key; the server gets it as upload.s3.encryptionKey and the
   * test decrypts with it.
   */
  static final String S3_KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
  static AmazonS3 s3;

  /**
   * Starts the S3 store once (S3Proxy, bucket "uploads") and sets upload.s3.*; upload.store is the
   * caller's. The server keeps its S3 handler with this class's content directory.
   */
  static synchronized AmazonS3 s3Store() throws Exception {
    // Only the first call builds the proxy, sets the settings and creates the bucket; later calls
    // reuse the client and leave the settings as they are.
    if (s3 == null) {
      int s3Port = TestServer.freePort();
      // The jclouds transient provider keeps the blobs in memory for the rest of the test run.
      BlobStoreContext blobs = ContextBuilder.newBuilder("transient").credentials("access", "secret")
          .overrides(new Properties()).build(BlobStoreContext.class);
      // S3Proxy serves that blob store on the free port and accepts both V2 and V4 request
      // signatures made with the same access key and secret.
      S3Proxy.builder().blobStore(blobs.getBlobStore()).endpoint(URI.create("http://127.0.0.1:" + s3Port))
          .awsAuthentication(org.gaul.s3proxy.AuthenticationType.AWS_V2_OR_V4, "access", "secret").build().start();
      Properties p = TestServer.properties;
      p.setProperty("upload.s3.endpoint", "http://127.0.0.1:" + s3Port);
      p.setProperty("upload.s3.bucket", "uploads");
      p.setProperty("upload.s3.accessKey", "access");
      p.setProperty("upload.s3.secretKey", "secret");
      p.setProperty("upload.s3.encryptionKey", S3_KEY);
      // Path-style access puts the bucket in the URL path, since the endpoint is a bare IP
      // address; the region is used only for request signing.
      s3 = AmazonS3ClientBuilder.standard()
          .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:" + s3Port, "us-east-1"))
          .withPathStyleAccessEnabled(true)
          .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("access", "secret"))).build();
      // The bucket named in upload.s3.bucket must exist before the server writes into it.
      s3.createBucket("uploads");
    }
    return s3;
  }

  @Test
  void partsGoEncryptedToTheS3Store() throws Exception {
    s3Store();
    Properties p = TestServer.properties;
    // Changed only for this test; the finally block sets the file store back even when an
    // assertion fails.
    p.setProperty("upload.store", "s3");
    try {
      // more than 5 MiB: the first file goes up in two parts
      byte[] file1 = bytes(6 * 1024 * 1024, 2);
      byte[] file2 = bytes(10, 3);
      JSONObject seen = upload(file1, file2);
      for (Object[] expected : new Object[][] {{"file1", file1}, {"file2", file2}}) {
        JSONObject file = seen.getJSONObject((String) expected[0]);
        byte[] data = (byte[]) expected[1];
        assertEquals(sha256(data), file.getString("sha256"));
        // The store value of each part is the object key in the bucket.
        byte[] stored = s3.getObject("uploads", file.getString("store")).getObjectContent().readAllBytes();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexUtil.decode(S3_KEY), "AES"),
            new GCMParameterSpec(128, Arrays.copyOf(stored, 12)));
        assertArrayEquals(data, cipher.doFinal(stored, 12, stored.length - 12));
      }
    } finally {
      p.setProperty("upload.store", "file");
    }
  }

  @Test
  void aLogoFromTheS3StoreLandsInTheOrgImages() throws Exception {
    s3Store();
    // ThemeResourcesTest.upload sends ThemeResourcesTest.alice as its cookie, and that class's
    // start may not have run, so a fresh session is stored there first.
    ThemeResourcesTest.alice = TestServer.login("alice");
    TestServer.properties.setProperty("upload.store", "s3");
    try {
      byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
      java.net.http.HttpResponse<String> r = ThemeResourcesTest.upload("rest/v1/OrgThemeImage", "logo_file", "s3.png", png,
          "type", "header");
      assertEquals(200, r.statusCode(), r.body());
      long id = new JSONObject(r.body()).getLong("orgthemeimageid");
      // The image row holds the 11 uploaded bytes, so the logo was read back from the store as
      // plaintext.
      assertEquals(png.length, AdminResourcesTest.value("SELECT LENGTH(ImageData) FROM OrgThemeImage WHERE OrgId = 1 AND Id = " + id));
    } finally {
      TestServer.properties.setProperty("upload.store", "file");
    }
  }
}
