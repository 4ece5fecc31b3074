package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import welroren.common.PropertyUtil;

/**
 * The server's settings, read from a properties file. Database settings are kept per alias under
 * "db.&lt;alias&gt;.&lt;name&gt;".
 */
public class PoolSettings {

  private final PropertyUtil properties;

  public PoolSettings(PropertyUtil properties) {
    this.properties = properties;
  }

  /** Reads the settings from a properties stream (UTF-8). */
  public static PoolSettings load(InputStream in) throws IOException {
    PropertyUtil properties = new PropertyUtil();
    try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    return new PoolSettings(properties);
  }

  public PropertyUtil getProperties() {
    return properties;
  }

  private String db(String alias, String name, String defaultValue) {
    return properties.getString("db." + alias + "." + name, defaultValue);
  }

  private int db(String alias, String name, int defaultValue) {
    return properties.getInt("db." + alias + "." + name, defaultValue);
  }

  // --- web server

  public int getPort() {
    return properties.getInt("server.port", 8080);
  }

  public String getBindAddress() {
    return properties.getString("server.bindAddress", null);
  }

  public int getMaxConnections() {
    return properties.getInt("server.maxConnections", 0);
  }

  public int getReadHeaderTimeout() {
    return properties.getInt("server.readHeaderTimeout", 30000);
  }

  public boolean isServerRootEnabled() {
    return properties.getBoolean("server.root.enabled", getServerRoot() != null);
  }

  public String getServerRoot() {
    return properties.getString("server.root", null);
  }

  public boolean isRequestLogging() {
    return properties.getBoolean("server.requestLogging", false);
  }

  public int getLogLevel() {
    return properties.getInt("log.level", Log.LEVEL_INFO);
  }

  public String getMetricsUsername() {
    return properties.getString("metrics.http.username", null);
  }

  public String getMetricsPassword() {
    return properties.getString("metrics.http.password", null);
  }

  // --- downloads and uploads

  /** The number of client addresses a shared access link may be used from per day. */
  public int getMaxDownloadsPerIp() {
    return properties.getInt("download.maxIpsPerLink", 5);
  }

  /** The directory of uploaded files and their temporary parts. */
  public String getTransferredFilesContentDir() {
    return properties.getString("secsignidportal.transferredfiles.contentdir", null);
  }

  /** Where uploaded files go: "file" (temporary files) or "s3" (the S3 content store). */
  public String getUploadStore() {
    return properties.getString("upload.store", "file");
  }

  public String getS3Endpoint() {
    return properties.getString("upload.s3.endpoint", null);
  }

  public String getS3Region() {
    return properties.getString("upload.s3.region", "us-east-1");
  }

  public String getS3Bucket() {
    return properties.getString("upload.s3.bucket", null);
  }

  public String getS3AccessKey() {
    return properties.getString("upload.s3.accessKey", null);
  }

  public String getS3SecretKey() {
    return properties.getString("upload.s3.secretKey", null);
  }

  /** The AES key (hex) the uploads are encrypted with in the S3 store. */
  public String getS3EncryptionKey() {
    return properties.getString("upload.s3.encryptionKey", null);
  }

  // --- forwarding of the request queue to the fallback server

  /** Milliseconds between two forwarding runs; negative: no forwarding. */
  public int getForwardInterval() {
    return properties.getInt("forward.interval", -1);
  }

  /** The number of queued requests sent in one run. */
  public int getForwardBatchSize() {
    return properties.getInt("forward.batchSize", 100);
  }

  /** Days a forwarded request is kept in the queue. */
  public int getRequestRetentionPeriod() {
    return properties.getInt("forward.retentionDays", 7);
  }

  /** The URL of the fallback server's API; none: no forwarding. */
  public String getForwardingUrl() {
    return properties.getString("forward.url", null);
  }

  public String getForwardingLogin() {
    return properties.getString("forward.login", null);
  }

  public String getForwardingPassword() {
    return properties.getString("forward.password", null);
  }

  public String getForwardingSecret() {
    return properties.getString("forward.secret", null);
  }

  // --- mail

  /** The SMTP server mails are sent to. */
  public String getSmtpHost() {
    return properties.getString("mail.smtp.host", "localhost");
  }

  public int getSmtpPort() {
    return properties.getInt("mail.smtp.port", 25);
  }

  /** The SMTP login; none: mails are sent without authentication. */
  public String getSmtpUser() {
    return properties.getString("mail.smtp.user", null);
  }

  public String getSmtpPassword() {
    return properties.getString("mail.smtp.password", null);
  }

  /** Whether the SMTP connection is switched to TLS (STARTTLS). */
  public boolean isSmtpStartTls() {
    return properties.getBoolean("mail.smtp.starttls", false);
  }

  /** The sender address of mails whose group names none. */
  public String getDefaultSenderAddress() {
    return properties.getString("mail.from", "noreply@localhost");
  }

  /** Seconds an e-mail address confirmation link stays valid. */
  public int getTicketTimeoutSeconds() {
    return properties.getInt("mail.ticketTimeout", 86400);
  }

  /**
   * The public base URL of the organisation's links in mails: "org.url.&lt;org id&gt;", else
   * "server.url", else http://localhost with the server's port.
   */
  public String getServerUrl(Long orgId) {
    return properties.getString("org.url." + orgId, properties.getString("server.url", "http://localhost:" + getPort()));
  }

  // --- workflow mails

  /**
   * True when the mails of the participant at the step status carry only the visible documents, not
   * deleted or cancelled ones: "workflow.attachments.visibleOnly.&lt;status&gt;.&lt;role&gt;" (e.g.
   * finished.starter), default true.
   */
  public boolean isVisibleOnly(DocumentAttachments.StepStatus status, DocumentAttachments.ParticipantRole role) {
    return properties.getBoolean("workflow.attachments.visibleOnly." + status.name().toLowerCase() + "."
        + role.name().toLowerCase(), true);
  }

  /**
   * True when users that never logged in here are looked up in the Azure AD directory of a session
   * that signed in there ("azure.enhancedUserNameHandling").
   */
  public boolean isEnhancedUserNameHandling() {
    return properties.getBoolean("azure.enhancedUserNameHandling", false);
  }

  // --- database pools

  public boolean isTracing() {
    return properties.getBoolean("db.tracing", false);
  }

  public boolean isSqlTrace() {
    return properties.getBoolean("db.sqlTrace", false);
  }

  public boolean isTracePool() {
    return properties.getBoolean("db.tracePool", false);
  }

  public String getVersion(String alias) {
    return db(alias, "version", "1.0");
  }

  public String getDbType(String alias) {
    return db(alias, "type", "");
  }

  public int getDriverType(String alias) {
    return db(alias, "driverType", 0);
  }

  public int getLoginTimeout(String alias) {
    return db(alias, "loginTimeout", 30);
  }

  public String getUrl(String alias) {
    return db(alias, "url", null);
  }

  public String getUser(String alias) {
    return db(alias, "user", null);
  }

  public String getPassword(String alias) {
    return db(alias, "password", null);
  }

  public int getMaxConn(String alias) {
    return db(alias, "maxConn", 20);
  }

  /** Seconds a connection may stay idle in the pool. */
  public int getMaxIdleTime(String alias) {
    return db(alias, "maxIdleTime", 600);
  }

  public int getTimeout(String alias) {
    return db(alias, "timeout", 30);
  }

  /** Seconds a connection may live; 0 for no limit. */
  public int getMaxAge(String alias) {
    return db(alias, "maxAge", 0);
  }

  public int getMaxCheckCounter(String alias) {
    return db(alias, "maxCheckCounter", 0);
  }

  public boolean isAutoCommit(String alias) {
    return properties.getBoolean("db." + alias + ".autoCommit", false);
  }

  public int getIsolationLevel(String alias) {
    return db(alias, "isolationLevel", java.sql.Connection.TRANSACTION_READ_COMMITTED);
  }

  public int getRowPrefetch(String alias) {
    return db(alias, "rowPrefetch", -1);
  }

  public String getMonitorUser(String alias) {
    return db(alias, "monitorUser", "");
  }

  public String getMonitorPassword(String alias) {
    return db(alias, "monitorPassword", "");
  }

  // --- the request handlers: licence, PKI API, OpenID Connect provider

  /** The licence file; none: the licensed options are off. */
  public String getLicenseFile() {
    return properties.getString("license.file", null);
  }

  /** Whether the PKI API writes each SOAP request into the debug directory. */
  public boolean isSoapDebug() {
    return properties.getBoolean("api.soap.debug", false);
  }

  public String getDebugDir() {
    return properties.getString("api.debugDir", null);
  }

  /** Whether the PKI API takes the client address of serialized objects from X-Forwarded-For. */
  public boolean isForwardedForAllowed() {
    return properties.getBoolean("api.forwardedFor.allowed", false);
  }

  /** The addresses (comma-separated) that may send serialized Java objects to the PKI API. */
  public String getSerializedAllowed() {
    return properties.getString("api.serialized.allowed", "");
  }

  /** The URL the OpenID Connect endpoints are reached at, e.g. "https://id.example.org". */
  public String getOidcBaseUrl() {
    return properties.getString("oidc.baseUrl", null);
  }

  /** The PKCS#12 key store with the RSA key and certificate that sign the tokens. */
  public String getOidcKeyStore() {
    return properties.getString("oidc.keyStore", null);
  }

  public String getOidcKeyStorePassword() {
    return properties.getString("oidc.keyStorePassword", "");
  }

  public String getOidcKeyAlias() {
    return properties.getString("oidc.keyAlias", null);
  }

  /** Seconds an access token is valid. */
  public int getOidcAccessTokenLifetime() {
    return properties.getInt("oidc.accessTokenLifetime", 3600);
  }

  /** Seconds an authorization code and the refresh tokens it leads to are valid. */
  public int getOidcRefreshTokenLifetime() {
    return properties.getInt("oidc.refreshTokenLifetime", 86400);
  }

  // --- the external signer's wizard

  /** True when the signers of workflows fill forms (workflow.forms.enabled). */
  public boolean isFormsEnabled() {
    return properties.getBoolean("workflow.forms.enabled", false);
  }
}
