package welroren.secsignerext;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.json.JSONObject;

import welroren.secpki.api.SecPKIApiIntern;
import welroren.secsignersigg.MobileAppServer;

/**
 * The application's registry (settings, database pool, resources, metrics, sessions) and the
 * context of the request that the calling thread serves (objects registered for it).
 */
public class RequestContext {

  /** The alias of the server's database pool. */
  public static final String DB_ALIAS = "secpkidb";

  /** The implementations of the service interfaces that {@link #getService(Class)} creates. */
  private static final Map<Class<?>, Class<?>> SERVICE_CLASSES = new HashMap<>();

  static {
    SERVICE_CLASSES.put(EmailCssService.class, EmailCssServiceImpl.class);
    // --- workflow services
    SERVICE_CLASSES.put(WorkflowStepManager.class, WorkflowStepServiceImpl.class);
    SERVICE_CLASSES.put(WorkflowHistoryService.class, WorkflowHistoryWriter.class);
    SERVICE_CLASSES.put(UserIdService.class, UserIdServiceImpl.class);
    SERVICE_CLASSES.put(UserGroupService.class, UserGroupServiceImpl.class);
    SERVICE_CLASSES.put(WorkflowPortfolioService.class, WorkflowPortfolioListService.class);
    SERVICE_CLASSES.put(PortfolioRefusalService.class, PortfolioRefusalHandler.class);
    SERVICE_CLASSES.put(InvalidationFactory.class, InvalidationFactoryImpl.class);
  }

  private static volatile RequestContext instance;
  private static final SecureRandom random = new SecureRandom();

  private final PoolSettings settings;
  private final ConnectionContext dbContext;
  private final ResourceLoader resourceLoader = new ResourceLoader();
  private final Metrics metrics = new Metrics();
  private final Map<Long, EMailTextProvider> textProviders = new ConcurrentHashMap<>();
  private final Map<String, ServiceFactory> sessions = new ConcurrentHashMap<>();
  private S3UploadHandler s3UploadHandler;
  private volatile EmailValidationTicketManager emailValidationTicketManager;
  private final ThreadLocal<Map<Class<?>, Object>> requestObjects = ThreadLocal.withInitial(HashMap::new);
  private ExecutorService executor;

  protected RequestContext(PoolSettings settings) {
    this.settings = settings;
    this.dbContext = new ConnectionContext(settings, DB_ALIAS);
  }

  /** Creates the application context from the settings; it replaces an earlier one. */
  public static synchronized RequestContext init(PoolSettings settings) {
    Log.getConfig().setLevel(settings.getLogLevel());
    instance = new RequestContext(settings);
    return instance;
  }

  public static RequestContext getInstance() {
    RequestContext ctx = instance;
    if (ctx == null) {
      throw new IllegalStateException("The request context has not been initialised.");
    }
    return ctx;
  }

  /** The context of the calling thread's request: the application context with its objects. */
  public static RequestContext current() {
    return getInstance();
  }

  /** Ends the calling thread's request: the objects registered for it are dropped. */
  public static void release() {
    RequestContext ctx = instance;
    if (ctx != null) {
      ctx.requestObjects.remove();
    }
  }

  public static SecureRandom getRandom() {
    return random;
  }

  public PoolSettings getSettings() {
    return settings;
  }

  public PoolSettings getPoolSettings() {
    return settings;
  }

  public ResourceLoader getResourceLoader() {
    return resourceLoader;
  }

  public Metrics getMetrics() {
    return metrics;
  }

  /** The texts and custom layout of the organisation. */
  public EMailTextProvider getTextProvider(Long orgId) {
    return textProviders.computeIfAbsent(orgId, EMailTextProvider::new);
  }

  /** The factory of the parts that receive uploaded files, as the setting upload.store chooses. */
  public synchronized MimePartFactory getMimePartFactory() {
    if (!"s3".equals(settings.getUploadStore())) {
      return new TempFileUploadHandler(this);
    }
    if (s3UploadHandler == null) {
      s3UploadHandler = new S3UploadHandler(this);
    }
    return s3UploadHandler;
  }

  /** The organisation with the id. */
  public Organization getOrganization(Long orgId, Connection connection) throws WorkflowException {
    Organization org;
    try {
      org = DbQuery.first(connection, "SELECT DefaultLanguage FROM Organization WHERE Id = ?",
          rs -> new Organization(rs.getString(1)), orgId);
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the organisation " + orgId + ": " + e.getMessage(), e);
    }
    if (org == null) {
      throw new WorkflowException("There is no organisation " + orgId + ".");
    }
    return org;
  }

  /** The manager of the e-mail address confirmation tickets that the server started. */
  public EmailValidationTicketManager getEmailValidationTicketManager() {
    return emailValidationTicketManager;
  }

  public void setEmailValidationTicketManager(EmailValidationTicketManager manager) {
    emailValidationTicketManager = manager;
  }

  /**
   * Sends an HTML mail over SMTP to the server of the settings "mail.smtp.*"; the mail's Message-ID
   * is set on the result.
   *
   * @param attachments files attached to the mail, or null
   * @return false if the mail could not be sent (the reason is logged)
   */
  public boolean sendEmail(EmailResult result, String to, String subject, String body, String from,
      EmailAttachment[] attachments) {
    Properties props = new Properties();
    props.put("mail.smtp.host", settings.getSmtpHost());
    props.put("mail.smtp.port", String.valueOf(settings.getSmtpPort()));
    props.put("mail.smtp.starttls.enable", String.valueOf(settings.isSmtpStartTls()));
    props.put("mail.smtp.auth", String.valueOf(settings.getSmtpUser() != null));
    props.put("mail.smtp.connectiontimeout", "30000");
    props.put("mail.smtp.timeout", "30000");
    try {
      MimeMessage message = new MimeMessage(Session.getInstance(props));
      message.setFrom(new InternetAddress(from));
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      message.setSubject(subject, "UTF-8");
      if (attachments == null) {
        message.setText(body, "UTF-8", "html");
      } else {
        Multipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body, "UTF-8", "html");
        parts.addBodyPart(text);
        for (EmailAttachment attachment : attachments) {
          MimeBodyPart file = new MimeBodyPart();
          file.setDataHandler(new jakarta.activation.DataHandler(
              new ByteArrayDataSource(attachment.getData(), "application/octet-stream")));
          file.setFileName(attachment.getFileName());
          parts.addBodyPart(file);
        }
        message.setContent(parts);
      }
      if (settings.getSmtpUser() != null) {
        Transport.send(message, settings.getSmtpUser(), settings.getSmtpPassword());
      } else {
        Transport.send(message);
      }
      result.setMessageId(message.getMessageID());
      return true;
    } catch (MessagingException e) {
      Log.error("Could not send the mail '" + subject + "' to " + to + ": " + e.getMessage());
      return false;
    }
  }

  // --- the calling thread's request

  /** Starts a request on the calling thread with no registered objects. */
  public void beginRequest() {
    requestObjects.get().clear();
  }

  public <T> void register(Class<T> type, T object) {
    requestObjects.get().put(type, object);
  }

  /** The object registered for the calling thread's request under the type, or null. */
  public <T> T get(Class<T> type) {
    return type.cast(requestObjects.get().get(type));
  }

  /**
   * The service of the type for the calling thread's request: created once per request from its
   * implementation class (see SERVICE_CLASSES), with its {@link Injectable} fields filled. Services
   * may inject each other: a service is registered before its fields are filled.
   */
  public <T> T getService(Class<T> type) {
    T service = get(type);
    if (service != null) {
      return service;
    }
    Class<?> implementation = SERVICE_CLASSES.getOrDefault(type, type);
    if (!implementation.isAnnotationPresent(ServiceComponent.class)) {
      throw new IllegalArgumentException(type.getName() + " is no service component.");
    }
    try {
      java.lang.reflect.Constructor<?> constructor = implementation.getDeclaredConstructor();
      constructor.setAccessible(true);
      service = type.cast(constructor.newInstance());
      register(type, service);
      for (Class<?> c = implementation; c != Object.class; c = c.getSuperclass()) {
        for (java.lang.reflect.Field field : c.getDeclaredFields()) {
          if (field.isAnnotationPresent(Injectable.class)) {
            field.setAccessible(true);
            field.set(service, inject(field.getType()));
          }
        }
      }
      return service;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create the service " + implementation.getName() + ": " + e, e);
    }
  }

  /** The value of an injected field of the type: this context, a registered object or a service. */
  private Object inject(Class<?> type) {
    if (type == RequestContext.class) {
      return this;
    }
    Object registered = get(type);
    if (registered != null || !(SERVICE_CLASSES.containsKey(type) || type.isAnnotationPresent(ServiceComponent.class))) {
      return registered;
    }
    return getService(type);
  }

  /** The state of the request's user: its language and whether requests are logged in full. */
  public UserState getUserState() {
    ServiceFactory session = get(ServiceFactory.class);
    return new UserState(session == null ? null : session.getLanguage(), settings.isRequestLogging());
  }

  /**
   * False for a client refused while the server is in maintenance mode ("server.maintenance"),
   * unless its address is listed in "server.maintenance.allowed".
   */
  public boolean isAccessAllowed(InetAddress address) {
    if (!settings.getProperties().getBoolean("server.maintenance", false)) {
      return true;
    }
    String allowed = settings.getProperties().getString("server.maintenance.allowed", "");
    return address != null && Arrays.asList(allowed.split("\\s*,\\s*")).contains(address.getHostAddress());
  }

  /** The PKI API of the fallback server ("forward.url"); null when none is set. */
  public SecPKIApiIntern getSecPKIApi() {
    String url = settings.getForwardingUrl();
    return url == null ? null : new SecPKIApiIntern(url);
  }

  /** Reports a problem of the server to the operators (the log). */
  public void sendAlert(String title, String message, boolean severe) {
    UserSession.warn(title, message, severe);
  }

  // --- database

  /** Loads the driver and creates the pool of the server's database, then tests a connection. */
  public void openDatabase() throws SQLException {
    SecConnectionManager.getInstance().initDriver(DB_ALIAS, new ConnectionSource(DB_ALIAS, dbContext), settings);
  }

  /** A connection of the server's database pool, in a transaction of its own. */
  public PooledConnection openConnection() throws SQLException {
    return SecConnectionManager.getInstance().getConnection("jdbc:welroren:pool:" + DB_ALIAS, dbContext);
  }

  /** Commits the connection's work and gives it back to the pool; null or a given-back one is ignored. */
  public void closeConnection(Connection connection) {
    if (!(connection instanceof PooledConnection) || !((PooledConnection) connection).isInUse()) {
      return;
    }
    try {
      if (!connection.getAutoCommit()) {
        connection.commit();
      }
    } catch (SQLException e) {
      Log.error("Could not commit the database transaction: " + e.getMessage());
      ((PooledConnection) connection).setReusable(false);
      ((PooledConnection) connection).release();
      throw new IllegalStateException("Could not commit the database transaction: " + e.getMessage(), e);
    }
    ((PooledConnection) connection).release();
  }

  /** Rolls the connection's work back because of the error. */
  public void rollback(Connection connection, Throwable cause) {
    if (connection == null) {
      return;
    }
    Log.info("Rolling back the database transaction due to: " + (cause == null ? null : cause.getMessage()));
    try {
      connection.rollback();
    } catch (SQLException e) {
      Log.error("Could not roll back the database transaction: " + e.getMessage());
    }
  }

  /** The server's database pool as the background threads use it. */
  public DbPool getDbPool() {
    return new DbPool();
  }

  /** {@link #openConnection}, {@link #rollback} and {@link #closeConnection} under the pool's names. */
  public class DbPool {
    public Connection getConnection() throws SQLException {
      return openConnection();
    }

    public void rollback(Connection connection, Throwable cause) throws SQLException {
      RequestContext.this.rollback(connection, cause);
    }

    public void release(Connection connection) {
      closeConnection(connection);
    }
  }

  // --- sessions

  public void addSession(ServiceFactory session) {
    sessions.put(session.getSessionId(), session);
  }

  /** The session with the id, null for none. */
  public ServiceFactory findSession(String sessionId) {
    return sessionId == null ? null : sessions.get(sessionId);
  }

  public void removeSession(String sessionId) {
    sessions.remove(sessionId);
  }

  // --- workflow

  /** The step service of the calling thread's request. */
  public WorkflowStepManager getStepManager() {
    return getService(WorkflowStepManager.class);
  }

  /** The history service of the calling thread's request. */
  public WorkflowHistoryService getHistoryService() {
    return getService(WorkflowHistoryService.class);
  }

  /** The user id service of the calling thread's request. */
  public UserIdService getUserIdService() {
    return getService(UserIdService.class);
  }

  /** The address of the calling thread's client, null when the request has no client connection. */
  public InetAddress getClientAddress() {
    UserSession client = get(UserSession.class);
    return client == null ? null : client.getClientAddress();
  }

  public HashService getHashService() {
    return new HashService();
  }

  /**
   * The document types whose documents the workflow history records (setting
   * "workflow.history.doctypes", ids separated by commas); empty for all.
   */
  public List<Long> getDocTypeFilter() {
    List<Long> ids = new ArrayList<>();
    for (String id : settings.getProperties().getString("workflow.history.doctypes", "").split(",")) {
      if (!id.isBlank()) {
        ids.add(Long.valueOf(id.trim()));
      }
    }
    return ids;
  }

  // --- the request handlers and admin REST resources: licence, the pool under their names, PKI
  // API addresses, mobile server

  private Licence licence;
  private MobileAppServer mobileServer;

  /** The licence read from the file that "license.file" names, once. */
  public synchronized Licence getLicence() {
    if (licence == null) {
      licence = new Licence(settings.getLicenseFile());
    }
    return licence;
  }

  public Licence getLicense() {
    return getLicence();
  }

  public DbPool getDatabase(String alias) {
    return getDbPool();
  }

  public DbPool getDbUtil() {
    return getDbPool();
  }

  public DataSource getDataSource(String alias) {
    return new DataSource(this);
  }

  public DbPool getRollbackHandler() {
    return getDbPool();
  }

  public DataSource getBroker(String alias) {
    return new DataSource(this);
  }

  public DbPool getTransactionManager() {
    return getDbPool();
  }

  /** True for an address listed in "api.serialized.allowed": it may send serialized Java objects to the PKI API. */
  public boolean isAddressAllowed(InetAddress address) {
    return address != null && Arrays.asList(settings.getSerializedAllowed().split("\\s*,\\s*"))
        .contains(address.getHostAddress());
  }

  /** The server of the mobile app, created on first use. */
  public synchronized MobileAppServer getMobileServer() {
    if (mobileServer == null) {
      mobileServer = new MobileAppServer();
    }
    return mobileServer;
  }

  public PinGenerator getMobileDeviceService() {
    return new PinGenerator();
  }

  // --- portfolio lists and mails

  /** The portfolio service of the calling thread's request. */
  public WorkflowPortfolioService getPortfolioService() {
    return getService(WorkflowPortfolioService.class);
  }

  public WorkflowEvents getWorkflowEvents() {
    return getService(WorkflowEvents.class);
  }

  /**
   * The request parameter ("true" or "false") of the calling thread's request (its registered
   * {@link RequestParams}); null when it is not given.
   */
  public Boolean getBooleanParam(String name) {
    RequestParams params = get(RequestParams.class);
    String value = params == null ? null : params.getStringParameter(name);
    return StringUtil.isEmpty(value) ? null : Boolean.valueOf(value);
  }

  /**
   * Runs the task on the server's executor: one thread of its own that runs the tasks in turn (a
   * mailer's tasks must not run at the same time); each task gets its connection from the pool and
   * starts its request with {@link #initThread}.
   */
  public synchronized <T> Future<T> submit(Callable<T> task) {
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WorkflowMailer");
        thread.setDaemon(true);
        return thread;
      });
    }
    return executor.submit(task);
  }

  /** Starts a request on the calling (executor) thread: no objects registered from earlier tasks. */
  public void initThread() {
    beginRequest();
  }

  /** The sessions of the organisation. */
  public Iterator<ServiceFactory> getOrgMembers(Long orgId) {
    return sessions.values().stream().filter(s -> orgId != null && s.getOrgId() == orgId).iterator();
  }

  /** The short name of the organisation, null when it has none. */
  public String getOrgName(Long orgId, Connection connection) throws SQLException {
    return new OrgShortNameService(this, null).getShortName(connection, orgId);
  }

  /** The settings of the documents that workflow mails attach. */
  public PoolSettings getAttachmentSettings() {
    return settings;
  }

  // --- workflow templates (WorkflowTemplateResource)

  /** The server's settings as the workflow templates read them: this context. */
  public RequestContext getServerConfig() {
    return this;
  }

  /** True when workflow templates may have a mail inbox (setting "workflow.emailinbox.enabled"). */
  public boolean isEmailInboxEnabled() {
    return Boolean.parseBoolean(settings.getProperties().getString("workflow.emailinbox.enabled", "false"));
  }

  // --- refusal and invalidation

  /** The refusal service of the calling thread's request. */
  public PortfolioRefusalService getRefusalService() {
    return getService(PortfolioRefusalService.class);
  }

  public InvalidationFactory getInvalidationFactory() {
    return getService(InvalidationFactory.class);
  }

  public SubmitMetaDataChecker getMetaDataChecker() {
    return getService(SubmitMetaDataChecker.class);
  }

  public WorkflowStepProcessor getStepProcessor() {
    return getService(WorkflowStepProcessor.class);
  }

  public PortfolioPermissionService getPermissionService() {
    return getService(PortfolioPermissionService.class);
  }

  /**
   * The data of the calling thread's request: its parameters and the members of its JSON body
   * (arrays as lists, objects as maps); empty without request.
   */
  public Map<String, Object> getRequestData() {
    RequestParams params = get(RequestParams.class);
    Map<String, Object> data = new LinkedHashMap<>();
    if (params != null) {
      for (String name : params.getParameterNames()) {
        data.put(name, params.getParameter(name));
      }
      String json = params.getJson();
      if (json != null && json.trim().startsWith("{")) {
        data.putAll(new JSONObject(json).toMap());
      }
    }
    return data;
  }

  // --- the signing services (RemoteSignatureService)

  /** True when the organisations are told by their domains ("server.domainMode"). */
  public boolean isDomainMode() {
    return settings.getProperties().getBoolean("server.domainMode", false);
  }
}
