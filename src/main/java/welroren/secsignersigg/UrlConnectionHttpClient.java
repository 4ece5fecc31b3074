package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import welroren.http.TCPHostPort;

/**
 * Implements the abstract base class HttpClient based on java.net.URLConnection.
 */
public class UrlConnectionHttpClient extends HttpClientBase {
  // HTTP request basics:
  private URL url;
  private HttpURLConnection connection;

  private OutputStream requestBody;

  private String proxyHost;
  private int proxyPort;
  private String[] proxyCredentials;
  
  private byte[] responseBytes;
  private InputStream responseStream;
  private EncodedCertificate2[] serverCertificates;

  private IOException lastException; // from a worker thread

  private ClientCredentials clientCredentials;
  
  /**
   * Creates an uninitialized URLConnection-based HTTP client for the given <code>url</code>.
   * The subsequent call to <code>flushRequestBody</code> may find a null <code>requestBody</code>
   * or a non-null <code>requestBody</code>, which is then written to the connection.
   * The subsequent call to <code>getResponse</code> is able to
   * read an HTTP response with or without an HTTP content length header.
   * In case of HTTPS and a null <code>validator</code>, the default HTTPS certificate validator is in action.
   * @throws MalformedURLException if <code>url</code> does not have the URL pattern 
   * @throws IOException an I/O error occurred that may not resolve a second time.
   */
  public UrlConnectionHttpClient(
      String url, int timeout, Map<String,String> headers, byte[] requestBody,
      String contentType, CertificateValidator validator)
          throws MalformedURLException, IOException, HttpException {

    // This defaults to GET and to no TLS client authentication.
    this(url, "GET", timeout, headers, requestBody, contentType, (ClientCredentials)null, validator);
  }

  public UrlConnectionHttpClient(
      String url, String requestMethod, int timeoutMillisec, Map<String,String> headers,
      byte[] requestBody, String contentType, ClientCredentials clientCredentials,
      CertificateValidator certificateValidator)
          throws MalformedURLException, IOException, HttpException, UnknownHostException {

    super(url, requestMethod, timeoutMillisec, headers, requestBody, contentType, certificateValidator);
    
    this.clientCredentials = clientCredentials;

    openConnection();
  }
  
  /**
   * Currently, there is no permanent connection of this URL client.
   * Hence, the <code>disconnect</code> method does nothing.
   */
  @Override
  public void disconnect() {
    // The connection is short-lived. Nothing to do here.
  }

  /**
   * Extracts the URL string from <code>requestData</code> and parses it
   * using the class <code>URL</code>.
   */
  @Override
  protected void setRequestUrl(RequestData requestData) throws MalformedURLException {
    // openConnection runs from the constructor and reads url, so url must be set by the time
    // super(...) returns.
    this.url = new URL(requestData.getUrl());
  }

  /**
   * Writes the <code>requestBody</code> from a byte array to the connection's output stream.
   * @throws IOException an I/O error occurred that may not resolve a second time.
   */
  @Override
  public void flushRequestBody() throws IOException {
    byte[] requestBody = getRequestBody();
    if (null != requestBody) {
      // This writes to the stream obtained in openConnection. The field and the local variable are
      // only non-null together, because both come from getRequestBody.
      this.requestBody.write(requestBody);
      this.requestBody.close();
    }
  }

  /** Adds the <code>header</code>=<code>value</code> to the HTTP request properties. */
  public void addHeader(String header, String value) {
    connection.addRequestProperty(header, value);
  }

  /**
   * This is called from the fetcher thread before it takes the owner's monitor, so getResponse
   * sees these values once the notify wakes it.
   */
  private final void storeResponse(
      byte[] responseBytes, InputStream inputStream, EncodedCertificate2[] serverCertificates) {

    this.responseBytes = responseBytes;
    this.responseStream = inputStream;
    this.serverCertificates = serverCertificates;
  }

  /**
   * This is called from the fetcher thread.
   */
  final void setError(IOException ex) {
    lastException = ex;
  }

  /**
   * Returns an <code>HttpResponse</code> (or a <code>StreamingHttpResponse</code>),
   * which encapsulates the HTTP response body given as a byte array or stream,
   * the charset, the suggested file name, the content type and the server certificates.
   * 
   * Builds upon this.connection.getInputStream()/.getErrorStream() and the given timeout value.
   * The InputStream is read either as an InputStream or as a byte[] array depending on the
   * <code>readAsStream</code> flag.
   * 
   * On an HTTP 407 proxy status, the request is repeated with proxy credentials.
   * 
   * @throws InterruptedIOException in case of HTTP timeout (No response from HTTP server).
   * @throws HttpException in case of HTTP errors.
   */
  @Override
  public synchronized HttpResponse getResponse(boolean readAsStream)
      throws HttpException, IOException, UnknownHostException, InterruptedIOException {

    int timeout = getTimeout();

    ResponseFetcher responseFetcher = new ResponseFetcher(this, url.getHost(), readAsStream);
    responseFetcher.start();

    try {
      // getResponse holds this monitor while the fetcher runs, and the fetcher must take the same
      // monitor to call notify. So its notify cannot come before this wait releases the lock and
      // cannot be lost. A timeout of 0 waits until the fetcher calls notify.
      wait(timeout); // wait for the response to become available
    } catch (InterruptedException ex) {
      Log.warn("HttpClientWithURLConnection.getResponse() wait interrrupted: " + ex.getMessage());
    }

    // An error from the fetcher wins over the timeout check below.
    if (null != lastException) {

      int status = connection.getResponseCode();

      if (HttpURLConnection.HTTP_PROXY_AUTH == status) {

        // A repeat with suitable credentials for THIS proxy should do:
        boolean authenticationError = (null != proxyCredentials);

        // No proxy authentication so far and a record for the HTTP 407 proxy status.
        // Hence a repeat with suitable credentials may do:

        // There may be an issue if two threads access this instance.
        String proxyAuth = connection.getHeaderField("Proxy-Authenticate");
        if (null != proxyAuth)
          proxyAuth = "Proxy-Authenticate: " + proxyAuth;

        proxyCredentials = ProxyHelper.buildProxyCredentials(proxyHost, proxyPort, proxyAuth, authenticationError);

        // The repeat needs a fresh connection and a fresh body stream, because the first
        // connection's output stream was already written and closed.
        openConnection();
        flushRequestBody();

        // The POST or GET request is repeated. Consequently, the repeat call of
        // getResponse needs a different thread:
        return getResponse(readAsStream);
      }

      // The HTTP server returned an error response:
      if (lastException instanceof FileNotFoundException
          || url.toString().equals(lastException.getMessage())) {

        // In this case, the exception message adds nothing beyond the URL.
        throw new HttpException(status, "HTTP URLConnection request error: " + status
            + ", resp msg: '" + connection.getResponseMessage() + "' (URL: " + url + ")", lastException);

      } else {
        throw new HttpException(status, "HTTP URLConnection request error: " + status
            + ", resp msg: '" + connection.getResponseMessage() + "' (URL: " + url + ") : "
            + lastException.getMessage(), lastException);
      }
    }

    // Neither response bytes nor a response stream arrived within the timeout:
    if (null == responseBytes && null == responseStream) {
      connection.disconnect();
      throw new InterruptedIOException("getResponse timed out");
    }

    String contentType = connection.getContentType();
    String httpCharset = ContentInfoParser.parseCharset(contentType);
    Log.debug("URLConn HTTP server charset=" + httpCharset);
    String httpServerFileName = ContentInfoParser.parseFileName(connection.getHeaderField("Content-Disposition"));
    Log.debug("URLConn HTTP server suggested filename=" + httpServerFileName);

    // The HttpURLConnection.getInputStream()/.getErrorStream() does not return the content length
    // because the methods return an InputStream in the first place.
    Long httpContentLength = null;

    // Fill response instance with data from this.connection and return the response:
    if (readAsStream)
      return new StreamingHttpResponse(this.responseStream, this.responseStream.available(),
          httpContentLength, httpCharset, httpServerFileName, contentType, this.serverCertificates);
    else
      return new HttpResponse(
          this.responseBytes, httpContentLength, httpCharset, httpServerFileName, contentType, this.serverCertificates);
  }

  @Override
  public String[] getHeaderValues(String headerField) {
    String value = connection.getHeaderField(headerField);
    // getHeaderField returns only the last value of a repeated header, so the array has at most
    // one element.
    return (null == value ? null : new String[] { value });
  }

  /**
   * Executes the basic initialization steps for a connection.
   * Used by the constructor and by <code>getResponse</code> when the request is repeated.
   */
  protected void openConnection()
      throws UnknownHostException, IOException, HttpException, ProtocolException {

    Log.debug("Using URLConnection to connect to " + url);
    
    // Configure the HTTP proxies to use, if any:
    Proxy connProxy = null;
    if (ProxyHelper.ignoresSystemProxy()) {
      Log.info("Will not alter the Java proxy system properties regardless of my own proxy settings.");
    } else {
      // The proxy is passed to this connection only, so other URL connections are not affected.
      TCPHostPort[] proxies = ProxyHelper.findProxies(url.getHost()); // may be null

      if (null != proxies && proxies.length > 0) {
        // Just take the first possible proxy server as the representative of all possible proxy
        // servers.
        TCPHostPort proxy = proxies[0];
        Log.debug("Using URLConnection with proxy " + proxy);
        // When no proxy is found, proxyHost and proxyPort keep the values from an earlier call.
        proxyHost = proxy.getHostName(); // class variable
        proxyPort = proxy.getPort(); // class variable
        // Delegate the remainder proxy authentication credentials handling to THIS class:
        // the proxyHost and proxyPort class variables are needed in getResponse.
        connProxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, proxyPort));
      } else {
        Log.debug("Using URLConnection without proxy.");
        // Turn off the URLConnection's proxy:
        connProxy = Proxy.NO_PROXY;
      }
    }

    SSLSocketFactory sslSocketFactory = null;
    if (usesHttps()) {
      try {
        KeyManager[] keyManagers = null;
        
        if (null != clientCredentials) {
          Log.debug("Setting the authentication key store for TLS client authentication with the URLConnection class.");

          KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
          kmf.init(clientCredentials.getKeyStore(), clientCredentials.getPassword().toCharArray());
          keyManagers = kmf.getKeyManagers();
        }

        // Next, prepare for a server cert:
        TrustManager validatingTrustManager = new CertificateValidatingTrustManager();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] trustManagers = new TrustManager[] { validatingTrustManager };
        // A null SecureRandom lets the JDK choose its default source.
        sslContext.init(keyManagers, trustManagers, null);

        sslSocketFactory = sslContext.getSocketFactory();
      } catch (Exception e) {
        Log.error(e);
        throw new HttpException("Cannot init Java's SSL context: " + e.getMessage());
      }
    }

    // Find the HTTP objects as accessed through the URL given in the constructor.
    URLConnection urlConn = null == connProxy ? url.openConnection() : url.openConnection(connProxy);
    if (!(urlConn instanceof HttpURLConnection)) {
      throw new IOException("The URLConnection instance is of type " + urlConn.getClass().getName()
          + " instead of the expected java.net.URLConnection. Cannot proceed with the HTTP request to "
          + url);
    }

    connection = (HttpURLConnection) urlConn;
    connection.setConnectTimeout(getTimeout());
    connection.setReadTimeout(getTimeout());
    if (usesHttps()) {
      // Only through this socket factory does CertificateValidatingTrustManager take part.
      // Otherwise the JDK's default chain validation applies.
      if (connection instanceof HttpsURLConnection) {
        ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
      } else {
        Log.warn("The HttpURLConnection instance is of type " + connection.getClass().getName()
            + " instead of the expected javax.net.ssl.HttpsURLConnection. Hence, cannot disable the JDK's https certificate chain validation.");
      }
    }

    if (proxyCredentials != null) {
      // Index 0 holds the user name and index 1 the password.
      String username = proxyCredentials[0];
      String password = proxyCredentials[1];

      if (username != null || password != null) {
        // The header value is "Basic " followed by the Base64 of user:password. For example, "u:p"
        // becomes "dTpw" in standard Base64.
        String userAndPasswd = username + ":" + password;
        connection.setRequestProperty("Proxy-authorization",
            "Basic " + new String(Base64Util.encode(userAndPasswd.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
      }
    }

    // Set the HTTP header user-agent:
    addHeader("User-Agent", "WelroRen " + UserAgentInfo.getUserAgent());

    if (null != headers)
      headers.forEach((headerField, value) -> addHeader(headerField, value));

    byte[] requestBody = getRequestBody();
    // setDoOutput must be called before getOutputStream below, or that call fails with a
    // ProtocolException.
    connection.setDoOutput(null != requestBody);

    if (null != getRequestMethod())
      connection.setRequestMethod(getRequestMethod());

    // Set the Content-Type header, as required:
    String contentType = getContentType();
    if (null != contentType)
      connection.setRequestProperty("Content-Type", contentType);

    // Connect to the URL resource:
    if (null != requestBody)
      this.requestBody = connection.getOutputStream();
  }

  /**
   * Gets the HTTPS server's certificates using the HttpURLConnection layer.
   */
  @Override
  public EncodedCertificate2[] getServerCertificates() throws IOException {
    if (!usesHttps())
      throw new IOException("This URL connection does not use HTTPS.");

    if (!(connection instanceof HttpsURLConnection)) {
      throw new IOException("The HttpURLConnection instance is of type " + connection.getClass().getName()
          + " instead of the expected javax.net.ssl.HttpsURLConnection. Hence, cannot get the HTTPS server's certificate from it.");
    }

    HttpsURLConnection connectE = (HttpsURLConnection) connection;

    try {
      // getServerCertificates throws IllegalStateException before a connection exists. The catch
      // below turns it into an IOException.
      Certificate[] certs = connectE.getServerCertificates();
      EncodedCertificate2[] encCerts = new EncodedCertificate2[certs.length];
      for (int idx = 0; idx < certs.length; ++idx)
        encCerts[idx] = new EncodedCertificate2(certs[idx].getEncoded());

      return encCerts;
    } catch (Exception ex) {
      Log.error(ex);
      throw new IOException("Cannot get HTTPS server's certificate from URLConnection: " + ex.getMessage());
    }
  }

  class CertificateValidatingTrustManager extends X509ExtendedTrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      // Client chains are checked with the same validator as server chains.
      checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
        throws CertificateException {
      checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        throws CertificateException {
      checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      checkServerTrusted(chain, authType, (Socket) null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
        throws CertificateException {
      // Every server check on this trust manager runs the full validation.
      {
        CertificateValidator validator = getCertificateValidator();
        if (null == validator) {
          Log.debug("No HttpsCertificateValidator is set. Will use the default one.");
          validator = new DefaultCertificateValidator();
        }

        int nCerts = chain.length;
        EncodedCertificate2[] encCerts = new EncodedCertificate2[nCerts];
        for (int idx = 0; idx < nCerts; ++idx) {
          try {
            encCerts[idx] = new EncodedCertificate2(chain[idx].getEncoded());
          } catch (Exception ex) {
            Log.error(ex);
            throw new CertificateException(
                "Could not parse the HTTPS server's certificate: " + ex.getMessage());
          }
        }

        // With no url known, a fixed placeholder host name is passed to the validator.
        String host = url == null ? "servers.hostname.is.unknown" : url.getHost();
        try {
          validator.validate(encCerts, host);
        } catch (IOException ex) {
          Log.error(ex);
          throw new CertificateException(
              "The HTTPS server's certificate is not acceptable: " + ex.getMessage());
        }
      }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        throws CertificateException {
      checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  class ResponseFetcher extends Thread {
    private UrlConnectionHttpClient owner;
    private String host;
    private boolean readAsStream;

    public ResponseFetcher(UrlConnectionHttpClient owner, String host, boolean readAsStream) {
      // A daemon fetcher that is still blocked after getResponse gave up does not keep the JVM
      // alive.
      setDaemon(true);

      this.owner = owner;
      this.host = host;
      this.readAsStream = readAsStream;

      // This runs on the calling thread before start(), so an error from an earlier attempt, such
      // as the first 407 round, cannot be mistaken for an error of this attempt.
      lastException = null;
    }

    @Override
    public void run() {
      try {
        connection.connect();
        connection.getResponseCode(); // possibly 200, but maybe something else

        // The certificate validation is done by the Java framework's HTTPS layers.
        // Hence, to get at the server certificates requires to ask the connection:
        EncodedCertificate2[] serverCertificates = (usesHttps() ? getServerCertificates() : null);

        // getInputStream throws for an error status, and the error reaches getResponse through
        // setError.
        InputStream responseStream = connection.getInputStream();

        int responseContentLength = connection.getContentLength();
        if (readAsStream) {
          owner.storeResponse(null, responseStream, serverCertificates);
        } else {
          ByteArrayOutputStream responseTarget = new ByteArrayOutputStream();
          // A Content-Length of -1 means unknown. The copy then runs to the end of the stream.
          if (responseContentLength >= 0)
            StreamUtil.copy(responseStream, responseTarget, responseContentLength);
          else
            StreamUtil.copy(responseStream, responseTarget);
          // Either responseBytes or responseStream is stored, never both, matching readAsStream.
          owner.storeResponse(responseTarget.toByteArray(), null, serverCertificates);
        }
      } catch (IOException ex) {
        owner.setError(ex);
      }

      // Wakes the toplevel thread in the getResponse method.
      synchronized (owner) {
        // Notify also after an IOException, so getResponse reports the error at once instead of
        // waiting out the full timeout.
        owner.notify(); // wakes the invoking thread of getResponse anyway.
      }
    }
  }
}
