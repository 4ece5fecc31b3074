package welroren.secsignerext;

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
import java.util.Arrays;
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
 * This class encapsulates an HTTP URL connection for uplink communication.
 */
public class HttpUrlConnectionClient extends BaseConnection {

	/**
	 * Instantiates a GET request with the HTTP URL connection.
	 *
	 * @param url The URL to call. Must not be <code>null</code>.
	 * @param connectTimeoutMillis The number of milliseconds to wait to establish teh connection.
	 * @param reqHeaders The headers to append to the request. May be <code>null</code>.
	 * @param payload The request payload. May be <code>null</code>.
	 * @param reqbodyContentType The optional request payload's content type. Example '<code>application/xml; charset="ISO-8859-15"</code>'. May get omitted by passing in <code>null</code>.
	 * @param serverCertValidator If not <code>null</code>, then that validator may decice to accept or reject the server certificate encountered for SECURE communication connection.
	 * @throws MalformedURLException If the input URL is malformed.
	 * @throws IOException Thrown in case of connection problem.
	 * @throws WorkflowException Thrown in case of TLS connection failure.
	 */
	public HttpUrlConnectionClient(final String url, final int connectTimeoutMillis, final Map<String,String> reqHeaders, final byte[] payload, final String reqbodyContentType, final CertificateValidator serverCertValidator) throws MalformedURLException, IOException, WorkflowException {
		// No client credentials, so this form never does TLS client authentication.
		this(url, "GET", connectTimeoutMillis, reqHeaders, payload, reqbodyContentType, (ClientCredentials)null, serverCertValidator);
	}

	/**
	 * Instantiates a request with the HTTP URL connection.
	 *
	 * @param url The URL to call. Must not be <code>null</code>.
	 * @param reqMethod The HTTP request method.
	 * @param connectTimeoutMillis The number of milliseconds to wait to establish teh connection.
	 * @param reqHeaders The headers to append to the request. May be <code>null</code>.
	 * @param payload The request payload. May be <code>null</code>.
	 * @param reqbodyContentType The optional request payload's content type. Example '<code>application/xml; charset="ISO-8859-15"</code>'. May get omitted by passing in <code>null</code>.
	 * @param clientCredentials If not <code>null</code>, then these are used for TLS client authentication with a key store.
	 * @param serverCertValidator If not <code>null</code>, then that validator may decice to accept or reject the server certificate encountered for SECURE communication connection.
	 * @throws MalformedURLException If the input URL is malformed.
	 * @throws IOException Thrown in case of connection problem.
	 * @throws WorkflowException Thrown in case of TLS connection failure.
	 * @throws UnknownHostException If the DNS query does not know the host name.
	 */
	public HttpUrlConnectionClient(final String url, final String reqMethod, final int connectTimeoutMillis, final Map<String,String> reqHeaders, final byte[] payload, final String reqbodyContentType, final ClientCredentials clientCredentials, final CertificateValidator serverCertValidator) throws MalformedURLException, IOException, WorkflowException, UnknownHostException {
		super(url, reqMethod, connectTimeoutMillis, reqHeaders, payload, reqbodyContentType, serverCertValidator);
		this.clientCredentials = clientCredentials;
		// The constructor leaves the instance connected with headers set but the body not yet
		// written.
		connect();
	}

	private URL url;
	private HttpURLConnection connection;
	private OutputStream requestBody;
	private String proxyHost;
	private int proxyPort;
	private String[] proxyCredentials;
	private byte[] responseBytes;
	private InputStream responseStream;
	private CertificateHolder[] serverCertificates;
	private IOException failure;
	private ClientCredentials clientCredentials;

	@Override
	protected void initUrl(final Request request) throws MalformedURLException {
		url = new URL(request.getUrl()); // Does throw a MalformedURLException either.
	}

	@Override
	public void writeRequestBody() throws IOException {
		final byte[] payload = getPayload(); // Method from our parent class.
		// Must run after connect, which opens requestBody only when there is a payload. Closing
		// the stream completes the body before the response is read.
		if (null != payload) {
			requestBody.write(payload);
			requestBody.close();
		}
	}

	public void addHeader(final String name, final String val) {
		connection.addRequestProperty(name, val);
	}

	/**
	 * Injects the response's contents into this instance.
	 *
	 * @param responseBytes Those are the response's contents in case the response body was buffered. Ignored when streaming a bit later. If not <code>null</code>, then this instance has got a buffered response.
	 * @param responseStream The HTTP response stream. Does get parsed if, and only if, the <code>responseBytes</code> parameter constantly has a value of <code>null</code>.
	 * @param serverCertificates Used when connected to an HTTPS server. Those are the server's certificates.
	 */
	private final void storeResponse(final byte[] responseBytes, final InputStream responseStream, final CertificateHolder[] serverCertificates) {
		this.responseBytes = responseBytes;
		this.responseStream = responseStream;
		this.serverCertificates = serverCertificates;
	}

	final void setFailure(final IOException e) {
		failure = e;
		return;
	}

	@Override
	public synchronized HttpResponse getResponse(final boolean streamContent) throws WorkflowException, IOException, UnknownHostException, InterruptedIOException {
		new ResponseFetcher(this, url.getHost(), streamContent).start();
		try {
			// The fetcher can only call notify after this wait has released the monitor, because
			// it synchronizes on this instance and getResponse holds it until the wait starts. A
			// timeout of 0 makes Object.wait block until the fetcher finishes, however long that
			// takes.
			wait(getTimeoutMillis());
		} catch (final InterruptedException e) {
			Log.warn("HttpClientWithURLConnection.getResponse() wait interrrupted: " + e.getMessage());
			// continue
		}
		// Only an IOException from the fetcher lands here. HTTP error statuses normally arrive as
		// a body through the error stream instead.
		if (null != failure) {
			final int respCode = connection.getResponseCode();
			if (407 == respCode) {
				//
				// We are addressing a web (reverse) proxy who asks us for credentials.
				//
				// Did we already call the interceptor to obtain Proxy credentials from a user?
				final boolean proxyAuthenticationCalled = null != proxyCredentials;
				// A typical HTTP Proxy-Authenticate response is "HTTP/1.1 407 Proxy Authentication Required\nProxy-Authenticate: Basic realm=\"proxy\"".
				String authHeaderVal = connection.getHeaderField("Proxy-Authenticate");
				if (null != authHeaderVal) {
					authHeaderVal = "Proxy-Authenticate: " + authHeaderVal;
				}
				// Each 407 prompts again, reconnects, resends the body and waits again. The new
				// fetcher clears the previous failure, so the recursive call judges only the new
				// attempt.
				proxyCredentials = ProxyUtils.requestCredentials(proxyHost, proxyPort, authHeaderVal, proxyAuthenticationCalled);
				connect();
				writeRequestBody();
				return getResponse(streamContent);
			}
			// When the exception text is just the URL, as with a FileNotFoundException from
			// HttpURLConnection, the message leaves it out because the URL is already included.
			if (failure instanceof FileNotFoundException || url.toString().equals(failure.getMessage())) {
				throw new WorkflowException("HTTP URLConnection request error: " + respCode + ", resp msg: '" + connection.getResponseMessage() + "' (URL: " + url + ")", respCode, failure);
			}
			throw new WorkflowException("HTTP URLConnection request error: " + respCode + ", resp msg: '" + connection.getResponseMessage() + "' (URL: " + url + ") : " + failure.getMessage(), respCode, failure);
		}
		// With no failure and nothing stored, the wait ended by timeout before the fetcher
		// finished.
		if (null == responseBytes && null == responseStream) {
			connection.disconnect();
			throw new InterruptedIOException("getResponse timed out");
		}
		//
		// Parse the received HTTP response.
		//
		final String contenttype = connection.getContentType();
		final String httpCharset = HeaderUtils.getCharset(contenttype);
		Log.debug("URLConn HTTP server charset=" + httpCharset);
		final String fileRef = HeaderUtils.getFilename(connection.getHeaderField("Content-Disposition"));
		Log.debug("URLConn HTTP server suggested filename=" + fileRef);
		// The length passed on is always null. StreamContent gets available() instead, which is
		// only an estimate of the bytes readable without blocking.
		final Long contentLength = null;
		if (streamContent) {
			// We would like to transfer responseStream's content streaming into the servlet's wrapped stream.
			return new StreamContent(responseStream, responseStream.available(), contentLength, httpCharset, fileRef, contenttype, serverCertificates);
		}
		return new HttpResponse(responseBytes, contentLength, httpCharset, fileRef, contenttype, serverCertificates);
	}

	@Override
	public String[] getHeaderFields(final String name) {
		final String valueString = connection.getHeaderField(name);
		return null == valueString ? null : new String[]{valueString};
	}

	@Override
	public void prepare() {
	}

	/**
	 * After the input parameters do hold a sanitized URL, this method connect to the HTTP/TLS server.
	 *
	 * @throws UnknownHostException If the HTTP server cannot get reachd.
	 * @throws IOException Thrown in case of connection problem.
	 * @throws WorkflowException Thrown in case of TLS connection failure.
	 * @throws ProtocolException Thrown in case the application set an illegal value for <code>HttpURLConnection.setRequestMethod</code>.
	 */
	protected void connect() throws UnknownHostException, IOException, WorkflowException, ProtocolException {
		Log.debug("Using URLConnection to connect to " + url);
		//
		// Got a web proxy configured?
		//
		Proxy connProxy = null;
		if (ProxyUtils.keepSystemProxySettings()) {
			//
			// Good, we should not modify Java's proxy settings regardless of the fact whether our servlet has got a proxy/gateway configured for HTTP
			// vs. HTTPS communication.
			//
			Log.info("Will not alter the Java proxy system properties regardless of my own proxy settings.");
		} else {
			// Only the first proxy is used. It is passed to this connection only, so other URL
			// connections in the process are not affected.
			final TCPHostPort[] proxiesFound = ProxyUtils.getProxies(url.getHost());
			TCPHostPort proxy;
			if (null != proxiesFound && proxiesFound.length > 0) {
				proxy = proxiesFound[0]; // Pick the first one, if there are more.
				Log.debug("Using URLConnection with proxy " + proxy);
				proxyHost = proxy.getHostName();
				proxyPort = proxy.getPort();
				connProxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, proxyPort)); // TODO from where to get the password?
			} else {
				Log.debug("Using URLConnection without proxy.");
				connProxy = Proxy.NO_PROXY;
			}
		}
		//
		// HTTP or HTTPS to call?
		//
		SSLSocketFactory sslSocketFactory = null;
		if (isHttps()) {
			//
			// For TLS, use the optional client key store and our own trust manager that delegates to the server certificate validator.
			//
			try {
				KeyManager[] keyManagers = null;
				if (null != clientCredentials) {
					Log.debug("Setting the authentication key store for TLS client authentication with the URLConnection class.");
					final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					factory.init(clientCredentials.getKeyStore(), clientCredentials.getKeyStorePassword().toCharArray());
					keyManagers = factory.getKeyManagers();
				}
				// A fresh trust manager per connect, so its cache of the validated chain never
				// outlives one connection attempt.
				TrustManager[] trustManagers = new TrustManager[]{new ServerCertTrustManager()};
				final SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagers, trustManagers, null);
				sslSocketFactory = sslContext.getSocketFactory();
			} catch (final Exception e) {
				Log.exception(e);
				// Checked key store errors and runtime errors both end up as a WorkflowException
				// here.
				throw new WorkflowException("Cannot init Java's SSL context: " + e.getMessage()); // both IOException and RuntimeException possible
			}
		}
		//
		// Obtain the HttpURLConnection instance after all the parameters are set and validated.
		//
		URLConnection c = null == connProxy ? url.openConnection() : url.openConnection(connProxy);
		if (!(c instanceof HttpURLConnection)) {
			throw new IOException(
					"The URLConnection instance is of type " + c.getClass().getName() + " instead of the expected java.net.URLConnection. Cannot proceed with the HTTP request to " + url);
		}
		connection = (HttpURLConnection)c;
		connection.setConnectTimeout(getTimeoutMillis());
		connection.setReadTimeout(getTimeoutMillis());
		if (isHttps()) {
			// Without an HttpsURLConnection the custom socket factory cannot be set, and the JDK's
			// default chain validation applies instead.
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
			} else {
				Log.warn("The HttpURLConnection instance is of type " + connection.getClass().getName() + " instead of the expected javax.net.ssl.HttpsURLConnection. Hence, cannot disable the JDK's https certificate chain validation.");
			}
		}
		if (this.proxyCredentials != null) {
			String proxyUser = this.proxyCredentials[0];
			String proxyPwd  = this.proxyCredentials[1];
			if (proxyUser != null || proxyPwd != null) {
				String proxyPwdCombo = proxyUser + ":" + proxyPwd;
				// Example: user "u" and password "p" give "u:p", which is sent as "Basic dTpw".
				connection.setRequestProperty("Proxy-authorization", "Basic " + Base64Codec.encode(proxyPwdCombo.getBytes(StandardCharsets.UTF_8)));
			}
		}
		//
		// This header should always get set regardless of the syntax/semantics of <code>reqHeaders</code>. The <code>reqHeaders</code> is more a list of headers to append.
		//
		addHeader("User-Agent", "WelroRen " + VersionInfo.getVersion());
		if (null != requestHeaders) {
			requestHeaders.forEach(this::addHeader);
		}
		final byte[] payload = getPayload();
		// Output is enabled only when there is a body to send.
		connection.setDoOutput(null != payload);
		if (null != getRequestMethod()) {
			// The method, headers and content type must all be set before getOutputStream below.
			// Once the connection is connected, request properties can no longer be changed.
			connection.setRequestMethod(getRequestMethod());  // TODO Needs to get checked! Possible values are "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", and maybe "CONNECT".
		}
		final String payloadType = getRequestContentType();
		if (null != payloadType) {
			connection.setRequestProperty("Content-Type", payloadType);
		}
		if (null != payload) {
			// Obtaining the output stream opens the connection. The body itself is written later
			// by writeRequestBody.
			requestBody = connection.getOutputStream();
		}
	}

	/**
	 * This method does get invoked when we are connected to an SSL server already but did not parse the certificate yet.
	 *
	 * @return The HTTPS server's certificates.
	 * @throws IOException If the connection does not use HTTPS or the certificates cannot get obtained.
	 */
	@Override
	public CertificateHolder[] getServerCertificates() throws IOException {
		if (!isHttps()) {
			throw new IOException("This URL connection does not use HTTPS.");
		}
		if (!(connection instanceof HttpsURLConnection)) {
			throw new IOException("The HttpURLConnection instance is of type " + connection.getClass().getName()
					+ " instead of the expected javax.net.ssl.HttpsURLConnection. Hence, cannot get the HTTPS server's certificate from it.");
		}
		final HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
		try {
			// Only valid once the connection is established. Before that, or without a verified
			// peer, this throws, and the catch below wraps it.
			final Certificate[] certificates = httpsConnection.getServerCertificates();
			CertificateHolder[] parsedCertificates = new CertificateHolder[certificates.length];
			for (int i = 0; i < certificates.length; i++) {
				parsedCertificates[i] = new CertificateHolder(certificates[i].getEncoded());
			}
			return parsedCertificates;
		} catch (final Exception ssle) { // Can be SSLPeerUnverifiedException, for example.
			Log.exception(ssle);
			throw new IOException("Cannot get HTTPS server's certificate from URLConnection: " + ssle.getMessage());
		}
	}

	/**
	 * This TrustManager may be used when connecting via HttpsURLConnection.
	 *
	 * We are currently not requiring authentication. All the authentication headers must be contained in the headers string array.
	 */
	class ServerCertTrustManager extends X509ExtendedTrustManager {
		boolean validated;
		private X509Certificate[] validatedChain;

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			checkServerTrusted(chain, authType);
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket) throws CertificateException {
			checkClientTrusted(chain, authType);

		}

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) throws CertificateException {
			checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			// No SSL socket (null argument)
			checkServerTrusted(chain, authType, (Socket)null);
		}

		/**
		 * This function does throw a CertificateException in case the certificate is unacceptable.
		 * @param chain The server certificate.
		 * @param authType The name of the authentication algorithm for which the certificate gets validated.
		 * @param dummy Ignored.
		 * @throws CertificateException Thrown in case the input certificate is refused.
		 */
		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket dummy) throws CertificateException {
			// The shortcut applies only when the same certificates are presented again.
			// X509Certificate equality compares the encoded form.
			if (validated && null != chain && Arrays.equals(chain, validatedChain)) {
				return;
			}
			CertificateValidator serverCertValidator = getCertificateValidator();
			if (null == serverCertValidator) {
				Log.debug("No HttpsCertificateValidator is set. Will use the default one.");
				// The default validator is used for this call only. The getter is asked again on
				// every check.
				serverCertValidator = new DefaultCertificateValidator();
			}
			final int chainlength = chain.length;
			CertificateHolder[] chainContent = new CertificateHolder[chainlength];
			for (int i = 0; i < chainlength; i++) {
				try {
					chainContent[i] = new CertificateHolder(chain[i].getEncoded());
				} catch (final Exception e) {
					Log.exception(e);
					throw new CertificateException("Could not parse the HTTPS server's certificate: " + e.getMessage());
				}
			}
			// The fallback name is used only when no URL is set, so the validator still gets a
			// non-null host.
			final String serverName = url == null ? "servers.hostname.is.unknown" : url.getHost();
			try {
				serverCertValidator.validate(chainContent, serverName);
				// Only the very chain that passed validation may skip later checks.
				validatedChain = chain.clone();
				validated = true;
			} catch (final IOException e) {
				Log.exception(e);
				throw new CertificateException("The HTTPS server's certificate is not acceptable: " + e.getMessage());
			}
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) throws CertificateException {
			checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Returns an empty array rather than null, so no issuer hints are offered.
			return new X509Certificate[0];
		}

	}

	/**
	 * A separate thread is fetching the response because <code>HttpClientWithURLConnection.getResponse()</code> is to return after its timeout also in case the
	 * server does not answer.
	 */
	class ResponseFetcher extends Thread {

		/**
		 * For fetching the response asynchronously.
		 *
		 * @param client The HTTP client. Must not be <code>null</code>.
		 * @param hostName The HTTP(S) server's host name. Example values are "host.domain.tld" or "127.0.0.1".
		 * @param streamContent Whether the response body is to get streamed rather than buffered.
		 */
		public ResponseFetcher(final HttpUrlConnectionClient client, final String hostName, final boolean streamContent) {
			super();
			// Daemon, so a fetch still blocked on a silent server after the requester gave up does
			// not keep the JVM alive.
			setDaemon(true);
			owner = client;
			host = hostName;
			streaming = streamContent;
			// This writes the enclosing client's failure field. It resets the result of any
			// earlier attempt before this fetch, which the 407 retry depends on.
			failure = null;
		}

		private HttpUrlConnectionClient owner;
		private String host;
		private boolean streaming;

		@Override
		public void run() {
			try {
				connection.connect();
				// Reading the status code sends the request and reads the status line. The server
				// certificates and the error stream are only available after that.
				connection.getResponseCode();
				final CertificateHolder[] serverCertificates = isHttps() ? getServerCertificates() : null;
				// The error stream is non-null only for error statuses, where getInputStream would
				// throw. Reading it first hands error bodies back as responses rather than
				// failures.
				InputStream is = connection.getErrorStream();
				if (null == is) {
					is = connection.getInputStream();
				}
				final int contentLen = connection.getContentLength();
				if (streaming) {
					//
					// We would like to transfer responseStream's content streaming into our HTTP response wrapper a bit later.
					//
					owner.storeResponse(null, is, serverCertificates);
				} else {
					//
					// Fetching the response into a byte array.
					//
					final ByteArrayOutputStream respBytesStream = new ByteArrayOutputStream();
					// getContentLength is -1 when the header is missing or too large for an int,
					// so the whole stream is read instead.
					if (contentLen >= 0) {
						StreamUtil.copy(is, respBytesStream, contentLen);
					} else { // If the content length header is not provided then a exact required buffer size can't be determined.
						StreamUtil.copyAll(is, respBytesStream);
					}
					final byte[] responseBytes = respBytesStream.toByteArray();
					owner.storeResponse(responseBytes, null, serverCertificates);
				}
			} catch (final IOException e) {
				// The field is not volatile. The requester sees this value because the fetcher
				// takes the monitor below before it calls notify.
				owner.setFailure(e);
			}
			//
			// Communicate failure or success to the requester by waking him up.
			//
			synchronized (owner) {
				owner.notify();
			}
		}

	}

}
