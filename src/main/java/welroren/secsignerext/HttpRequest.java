package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

import welroren.secsignersigg.CollectionUtils;

/**
 * Responsible for processing and responding to an HTTP request.
 */
public class HttpRequest implements WebRequest
{

    private HttpConnection connection = null;
    protected RequestParams request = null;
    protected Long orgFromHost = null;
    protected RequestPath requestPath = null;
    /** The request type (0 html, 1 json, 2 xml, 4 soap, 5 plain text, 6 gzip, 7 java serialized), -1 while not detected yet. */
    protected int requestType = -1;
    private boolean sent = false;
    private boolean closed = false;
    protected long startTime = 0;
    private Map<String, Object> parameters;

    public HttpRequest(HttpConnection connection)
    {
        this.connection = connection;
    }

    /**
     * A handler of a request that has been read already: it is marked as completely received.
     */
    protected HttpRequest(HttpConnection connection, RequestParams request, RequestPath requestPath, Long orgFromHost)
    {
        this.connection = connection;
        this.request = request;
        this.requestPath = requestPath;
        this.orgFromHost = orgFromHost;
        markSent();
    }

    /**
     * Closes the request by clearing internal state. No content can be sent to the client.
     */
    public void close()
    {
        this.closed = true;
        this.connection = null;
        this.request = null;
        this.requestPath = null;
    }

    /**
     * Reads the HTTP request from the input stream.
     */
    protected void readRequest(InputStream rawInput) throws IOException, WorkflowException
    {
        // parse the received request
        this.request = new RequestParams(rawInput);

        // Try to get the orgFromHost
        orgFromHost = OrgIdParser.parse(request.getHost());

        try {
            requestPath = new RequestPath(request);
        }
        catch (IllegalArgumentException e) {
            Log.exception(e, "Cannot decode path in url "+ request.getRequestUrl());
            throw new IOException("Cannot decode path in url "+ request.getRequestUrl(), e);
        }
        Log.protocol("HTTP requested path: " + StringUtil.truncate(request.getRequestUrl(), 2048));

        // Provide client user agent in log
        //
        Log.protocol("HTTP client User-Agent: " + StringUtil.truncate(this.request.getUserAgent(), 2048));

        // process authorization
        //
        if(request.hasAuthorization())
        {
            String user = this.request.getAuthUser();
            Log.protocol("HTTP auth: "+ this.request.getAuthType()+ (user == null ? "" : " for user '"+ this.request.getAuthUser()+ "'"));
        }
        else
            Log.protocol("HTTP no auth in header");

        //
        // read body
        //
        readBody(request, rawInput);

        markSent();

        if(RequestContext.current().getUserState().isRequestLoggingEnabled())
        {
            logHeaderLines();
            logParameters();
        }
    }

    private final void logParameters()
    {
        Log.debug("Request parameters (begin):");
        for(String key : request.getParameterNames())
        {
            Object value = request.getParameter(key);
            Log.debug(key + ": " + value);
        }
        Log.debug("Request parameters (end)");
    }

    private final void logHeaderLines()
    {
        if(request.isPost())
        {
            Log.debug("Request header lines (begin):");
            String[] lines = request.getHeaderLines();
            for(String line : lines)
            {
                Log.debug(line);
            }
            Log.debug("Request header lines (end)");
        }
    }

    /**
     * Reads the body from a POST or PUT request.
     */
    protected void readBody(RequestParams request, InputStream input) throws IOException, WorkflowException
    {
        if(request.isPost() || request.isPut())
        {
            request.readBody(input);
        }
    }

    public RequestParams getRequest()
    {
        return request;
    }

    public RequestParams getRequestParams()
    {
        return request;
    }

    /** The session of the logged-in user named by the request's session cookie, null for none. */
    public ServiceFactory getRequestConfig()
    {
        return RequestContext.getInstance().findSession(request.getCookie(ServiceFactory.COOKIE_NAME));
    }

    public HttpConnection getServerConnection()
    {
        return getConnection();
    }

    public RequestPath getUrl()
    {
        return requestPath;
    }

    public Long getOrgId()
    {
        return getOrgFromHost();
    }

    /** Releases the request; see {@link #close()}. */
    public void release()
    {
        close();
    }

    public BrowserInfo getBrowser()
    {
        return new BrowserInfo(request.getUserAgent());
    }

    public RequestPath getPath()
    {
        return requestPath;
    }

    public Map<String, Object> getParameters()
    {
        if(this.parameters != null)
        {
            return this.parameters;
        }

        RequestParams reqParams = this.getRequest();

        ParamSource source = reqParams.getParamSource();
        if(source != null)
        {
            this.parameters = source.getParameters();
        }
        else
        {
            this.parameters = reqParams.getParameterMap(null);
        }

        return this.parameters;
    }

    // ------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------

    /** Computes the ETag for the given response from its file name and its last modification time, content or size. */
    @NotNull
    private static String computeEtag(HttpResponse httpResponse)
    {
        String filename = "no-filename-specified";
        {
            if(httpResponse.getFileName() != null)
            {
                filename = HexUtil.encode(httpResponse.getFileName().getBytes(StandardCharsets.UTF_8));
            }
        }

        String etag;
        int inlineSizeLimit = 4*1024*1024;
        byte[] content = httpResponse.getContent();
        long contentSize = httpResponse.getSize();
        Long lastModified = httpResponse.getLastModified();
         if(null != lastModified)
         {
             etag = Long.toHexString(lastModified) + "-" + Long.toHexString(contentSize);
         }
          else
          {
              if(content != null && contentSize < inlineSizeLimit)
              {
                  // computes an ETag based on the files content
                  Sha256Digest digester = new Sha256Digest();
                  digester.update(content);
                  etag = HexUtil.encode(digester.digest());
              }
            else
              {
                  etag = Long.toHexString(contentSize);
              }
          }
        return filename + "-" + etag;
    }

    /**
     * Gets the remote HTTP client address.
     * If an IP address is available in an X-Forwarded-For HTTP header that will be read.
     * Otherwise, the HTTP client socket address will be returned.
     */
    public final InetAddress getRemoteAddress()
    {
        // We first try to get X-Forwarded-For
        String[] forwardInfo = getRequest().getForwardedFor();
        if(null != forwardInfo)
        {
            Log.protocol("Request contains X-Forwarded-For header: "+ Arrays.toString(forwardInfo));
        }
        if(forwardInfo != null && forwardInfo.length > 0)
        {
            if(forwardInfo.length > 1)
            {
                Log.warning("The HTTP request contains an X-Forwarded-For header with more than one address.");
            }
            else
            {
                String address = forwardInfo[0];
                int end = address.indexOf(']');
                if(0 < end)
                {
                    address = address.substring(0, end + 1);
                }
                else
                {
                    end = address.indexOf(':');
                    if(0 < end && end == address.lastIndexOf(':'))
                    {
                        address = address.substring(0, end);
                    }
                }

                try
                {
                    InetAddress addr = InetAddress.getByName(address);
                    // all is well, return the value from the x forwarded for header
                    return addr;
                }
                catch(UnknownHostException e)
                {
                    Log.warning("The HTTP request contains an X-Forwarded-For header with an invalid address '" + forwardInfo[0] + "': " + e.getMessage());
                    Log.exception(e);
                }
            }
        }

        Log.protocol("X-Forwarded-For header not read from request. Using client address.");
        return getClientAddress();
    }

    // ------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------

    protected InetAddress getClientAddress()
    {
        HttpConnection connection = getConnection();
        if(connection == null)
        {
            Log.warning("Underlying webserver connection was already closed. Cannot get client address.");
            return null;
        }
        return connection.getClientAddress();
    }

    /**
     * Gets the local address of the connection in use.
     */
    protected InetAddress getLocalAddress()
    {
        HttpConnection connection = getConnection();
        if(connection == null)
        {
            Log.warning("Underlying webserver connection was already closed. Cannot get local address.");
            return null;
        }
        return connection.getLocalAddress();
    }

    /**
     * Processes the received request according to its redirect mode.
     */
    protected void processRequest() throws IOException
    {
        // process command received from web server client
        String fileName = requestPath.getFilePath();

        // avoid directly requesting for a path
        if(fileName.endsWith("/"))
        {
            Log.info("Requested file '"+ fileName+ "' is a path which cannot be requested directly.");
            sendError(403, fileName, null, false);
            return;
        }

        int redirectMode = request.getRedirectMode();
        switch(redirectMode)
        {
            case 1:
                serveFileOptions(fileName, true, true);
                break;

            case 2:
                serveStaticFile(fileName);
                break;

            case 3:
            case 4:
                serveFile(fileName, true);
                break;

            default:
                Log.error("BAD_REQUEST 400");
                sendError(400, "bad request: 400", null, true);
                break;
        }
    }

     /**
      * Serves a file.
      * Error messages will be correctly sent to the client, including a 404 if the file is not found.
      * @param fileName requested file name
      * @param allowCaching whether an ETag may be sent for the file
      */
     protected void serveFile(String fileName, boolean allowCaching)
    {
        if(FileUtil.isScript(fileName))
        {
            sendError(403, "requesting scripts are not allowed.", null, true);
        }
        else
        {
            tryServeFile(fileName, allowCaching, true, false, true);
        }
    }

    public void redirect(String location, int statusCode, List<Cookie> cookies) throws IOException
    {
        String status;
        switch(statusCode)
        {
            case 301:
            {
                status = "HTTP/1.1 301 Moved Permanently";
            }
            break;
            case 303:
            {
                status = "HTTP/1.1 303 See Other";
            }
            break;
            case 307:
            {
                status = "HTTP/1.1 307 Temporary Redirect";
            }
            break;
            default:
            {
                // defaults to 302 Found
                status = "HTTP/1.1 302 Found";
            }
        }

        Log.protocol("Web server redirects to '" + location + "' with " + status);
        byte[] body = ("<html><head></head><body>" + status + "</body></html>").getBytes(getCharset());

        StringBuilder lines = new StringBuilder(status);
        lines.append("\r\n");
        if(getWebServer() != null)
        {
            lines.append("Server: ").append(StringUtil.toHeaderValue(getWebServer().getServerName()));
            lines.append("\r\n");
        }
        else
        {
            // getWebServer() returned null
            Log.protocol("WebServerRequest.getWebServer() returned null");
        }

        if(CollectionUtils.isNotEmpty(cookies))
        {
            // add cookies for the client
            for(Cookie cookie : cookies)
            {
                lines.append("Set-Cookie:").append(StringUtil.toHeaderValue(cookie.getHeaderValue()));
                lines.append("\r\n");
                Log.protocol((cookie.isDeletion() ? "Deleting" : "Setting") + " cookie: " + cookie.getHeaderValue());
            }
        }

        lines.append("Location: ").append(StringUtil.toHeaderValue(location));
        lines.append("\r\n");
        lines.append("Content-Type: ").append("text/html");
        lines.append("\r\n");
        lines.append("Content-Length: ").append(body.length);
        lines.append("\r\n");
        lines.append("\r\n");// empty line after header block

        String header = lines.toString();

        // write header block
        connection.write(header.getBytes(getCharset()), false);

        // write body
        connection.write(body);

        // close session
        connection.close();
    }

    /**
     * Sends the file to the client.
     * Error messages will be correctly sent to the client, including a 404 if the file is not found.
     */
    protected void serveFileOptions(String fileName, boolean allowCaching, boolean sendContent)
     {
         if(FileUtil.isScript(fileName))
         {
             sendError(403, "requesting scripts are not allowed.", null, true);
         }
         else
         {
             tryServeFile(fileName, allowCaching, sendContent, false, true);
         }
     }

     /**
     * Sends only the header for the file to the client.
     * Error messages will be correctly sent to the client.
     */
    protected void serveStaticFile(String fileName)
     {
         serveFileOptions(fileName, true, false);
     }

     protected boolean tryServeFile(String fileName, boolean allowCaching, boolean sendContent, boolean closeAfterwards, boolean sendNotFound)
     {
         try {
             HttpResponse httpResponse = HttpServer.loadFile(fileName, orgFromHost, true);
             sendContent(200, httpResponse, allowCaching, sendContent, closeAfterwards);
             return true;
         }
         catch(Exception ex) {
             Log.warning("Could not load file '" + fileName + "' requested by HTTP client: " + ex.getMessage());
             if (sendNotFound)
             {
                 sendError(404, "file/resource '" + fileName + "' could not be found.", null, false);
             }
         }
         return false;
     }

    /**
     * Sends the content to the client.
     * Errors are logged, not thrown.
     *
     * @param statusCode HTTP status code, e.g. 200 or 404
     * @param allowCaching whether an ETag may be sent and a 'not modified' answer may be given
     * @param sendContent whether the content is written after the header
     * @param closeAfterwards passed to the response header
     */
    protected void sendContent(int statusCode, HttpResponse httpResponse, boolean allowCaching, boolean sendContent, boolean closeAfterwards)
    {
        // do the header now
        ResponseBuilder builder = ResponseBuilder.forContent(httpResponse)
                .setStatus(statusCode)
                .setServerName(getWebServerName())
                .setCspDirectives(getCspHeaders())
                .setCookies(getCookies())
                .setExtraHeaders(this::getExtraHeaders);

        String mimetype = builder.getMimeType();

        // Adapt mimetype if client wants a specific mimetype
        if(mimetype != null && mimetype.endsWith("/xml"))
            if("text/xml".equals(request.getAccept()))
                builder.setMimeType("text/xml");
            else if("application/xml".equals(request.getAccept()))
                    builder.setMimeType("application/xml");

        if(!builder.isFile())
            Log.protocol("Sending data to HTTP client as MIME type " + builder.getMimeType());
        else
            Log.protocol("Sending file '" + builder.getFileName() + "' to HTTP client as MIME type " + builder.getMimeType());

        RequestParams request = getRequest();

        try
        {
            // set ETag
            if(canSendInline(httpResponse, allowCaching, builder))
            {
                String eTag = computeEtag(httpResponse);
                builder.setEtag(eTag).setCacheable(true);

                // If the client already stored the file and presents the ETag value
                if (request.hasIfNoneMatch())
                {
                    if (eTag.equals(request.getIfNoneMatch()))
                    {
                        String header = builder.setStatus(304).build();
                        Log.protocol("Sending 304 'not modified' for '" + builder.getFileName() + "' with ETag '" + eTag + "'.");
                        sendHeaderBlock(header);
                        return;
                    }
                }
                else if (request.hasIfModifiedSince() && httpResponse.getLastModified() != null)
                {
                    // If we can check the lastModifiedTimestamp and if it has not changed send a 'not modified'
                    Date fileDate = new Date(httpResponse.getLastModified());
                    if(fileDate.compareTo(request.getIfModifiedSince()) <= 0)
                    {
                        String header = builder.setStatus(304).build();
                        Log.protocol("Sending 304 'not modified' for '"+ builder.getFileName()+ "' with Last-Modified-Scince '"+ builder.getLastModified()+ "'.");
                        sendHeaderBlock(header);
                        return;
                    }
                }
            }

            byte[] contentBytes = httpResponse.getContent();
            boolean gzipIt = request.acceptsGzip();

            if (httpResponse instanceof StreamContent)
            {
                gzipIt = false;
            }

            // Zipped content is not gzipped and has no known length
            if (httpResponse.isZipped())
            {
                gzipIt = false;
                builder.setContentLength(-1);
            }

            if (gzipIt)
            {
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                try
                {
                    GZIPOutputStream gzipstream = new GZIPOutputStream(outstream);

                    gzipstream.write(contentBytes);
                    gzipstream.close(); // very important

                    contentBytes = outstream.toByteArray();
                    builder.setContentEncoding("gzip").setContentLength(contentBytes.length);
                }
                catch(Exception e)
                {
                    Log.warning("Could not gzip the file "+ builder.getFileName() + " for the HTTP response: " + e.getMessage());
                    Log.exception(e);
                }
            }

            // send header block to webserver
            String header = builder.setCloseConnection(closeAfterwards).build();

            long millis = System.currentTimeMillis();
            OutputStream sock = connection.getSocketOutputStream();

            // First send the header
            sock.write(header.getBytes(StandardCharsets.ISO_8859_1));

            // Do we have to send the content?
            if(sendContent)
            {
                if(httpResponse instanceof StreamContent)
                {
                    try (InputStream is = ((StreamContent) httpResponse).openStream())
                    {
                        long transferedBytes = 0;
                        if(httpResponse.isZipped())
                        {
                            ZipOutputStream zOstream = new ZipOutputStream(sock);
                            zOstream.setLevel(1);

                            ZipEntry zOEntry = new ZipEntry(httpResponse.getFileName());
                            zOstream.putNextEntry(zOEntry);

                            transferedBytes = StreamUtil.copy(is, zOstream, httpResponse.getSize());

                            zOstream.closeEntry();
                            zOstream.flush();
                            zOstream.close();
                        }
                        else
                        {
                            transferedBytes = StreamUtil.copy(is, sock, builder.getContentLength());
                        }

                        is.close();

                        Log.protocol("Streamed a file of " + transferedBytes + " bytes to the client during the HTTP download  in " + (System.currentTimeMillis() - millis) + "ms.");
                    }
                }
                else
                {
                    if(httpResponse.isZipped())
                    {
                        ByteArrayOutputStream byteAOstream = new ByteArrayOutputStream();

                        ZipOutputStream zOstream = new ZipOutputStream(byteAOstream);
                        ZipEntry zOEntry = new ZipEntry(httpResponse.getFileName());

                        zOstream.putNextEntry(zOEntry);
                        zOstream.write(contentBytes);

                        zOstream.closeEntry();
                        zOstream.flush();
                        zOstream.close();

                        sock.write(byteAOstream.toByteArray());
                    }
                    else
                    {
                        sock.write(contentBytes);
                    }
                    Log.protocol("Sent " + contentBytes.length + " bytes to the client in " + (System.currentTimeMillis() - millis) + "ms.");
                }
            }

            if(!(httpResponse instanceof StreamContent) || !httpResponse.isZipped())
            {
                sock.flush();
            }

            Log.trace("HTTP response content written into the socket stream completely.");

            // Close the connection when the content length is unknown
            if(builder.getContentLength() < 0)
            {
                connection.close();
            }
        }

        // Possibly connection broken
        catch(Exception e)
        {
            String msg = e.getMessage();
            if(msg != null && (msg.startsWith("Broken pipe") || msg.startsWith("Software caused connection abort")))
            {
                Log.warning("Web server send content failed: " + e.getMessage());
            }
            else
            {
                Log.error("Web server send content failed: " + e.getMessage());
                Log.exception(e);
            }
        }
    }

    private final String getWebServerName()
    {
        HttpServer httpServer = getWebServer();
        if(httpServer == null)
        {
            return null;
        }
        return httpServer.getServerName();
    }

    private final void sendHeaderBlock(String header) throws IOException
    {
        connection.write(header.getBytes(getCharset()));
    }

    private final boolean canSendInline(HttpResponse httpResponse, boolean allowCaching, ResponseBuilder builder)
    {
        // Streamed content gets no ETag
        if(httpResponse instanceof StreamContent)
        {
            return false;
        }

        RequestParams reqParams = getRequest();
        String filename = httpResponse.getFileName();

        String fileExtension = FileUtil.getExtension(filename);

        String mimeType = builder.getMimeType();

        return allowCaching
                & !(reqParams.excludesCss() && "css".equalsIgnoreCase(fileExtension))
                & !"jar".equalsIgnoreCase(fileExtension)
                & !"jnlp".equalsIgnoreCase(fileExtension)
                & !"properties".equalsIgnoreCase(fileExtension)
                & !mimeType.equalsIgnoreCase("application/json");
    }

    // ------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------

    /**
     * Builds the CSP for http requests.
     */
    protected CspBuilder buildCsp()
    {
        return new CspBuilder()
                .add("default-src", "'none'") //Default directive which is used when directive was not defined
                .add("script-src")
                .add("script-src", "'unsafe-inline'", "'unsafe-eval'") //Using inline scripts if browser supports. Used to load scripts within the html page
                .add("object-src") //allows loading of <object>, <embed>, <applet> tags
                .add("object-src", "data:") //For loading pdf ar applet tags with data: strings
                .add("style-src") //Controls which styles and stylesheets may be applied
                .add("style-src", "'unsafe-inline'") //Allows loading styles from <style> elements. Less secure as quotes can be inlined
                .add("img-src") //for embedding and loading images
                .add("img-src", "data:") //If browser supports this, pictures embedded with data: protocol can using <img>, <object> or <embed> html tags.
                .add("frame-src") //Controls where <frame> and <iframe> elements can be loaded from.
                .add("form-action") //Allows forms to submit data only to specified sources
                .add("media-src") //Network protocols and URIs for audio, video (but not for images) to load
                .add("font-src") //Specifies from where fonts can be loaded
                .add("font-src", "data:") //Specifies from where fonts can be loaded
                .add("connect-src") //Controlls which URIs the protected document can connect to. This directive applies so to XmlHttpRequest, Websockets and EventSource.
                ;
    }

    protected List<CspDirective> getCspHeaders()
    {
        return buildCsp().build();
    }

    /**
     *  Can contain response headers which will be added before the remaining headers are sent.
     *  @return response headers or empty list.
     */
    protected List<ResponseHeader> getExtraHeaders()
    {
        return Collections.emptyList();
    }

    /**
     * Gets the Set-Cookie headers (if any to set) to send to the client.
     *
     * @return a new mutable list. Which can contain items or is empty.
     */
    @NotNull
    protected List<Cookie> getCookies()
    {
        // default is no cookies. Override this method in derived classes and provide some.
        return new ArrayList<>();
    }

    /** Sets the sent flag; afterwards isNotSent() returns false. */
    protected void markSent()
    {
        sent = true;
    }

    /**
     * Is `true` while the sent flag has not been set.
     */
    public boolean isNotSent()
    {
        return !sent;
    }

    public boolean isClosed()
    {
        return closed;
    }

    // ------------------------------------------------------------------
    // Getter
    // ------------------------------------------------------------------

    public HttpServer getWebServer()
    {
        if(isClosed()){
            throw new IllegalStateException("Cannot access webserver. Underlying webserver connection already lost due to closed request.");
        }
        return connection.getServer();
    }

    /**
     * The connection.
     * The caller must be prepared to find out the connection was already closed.
     */
    public HttpConnection getConnection()
    {
        return connection;
    }

    /** Is the request already read? */
    public boolean hasActiveRequest()
    {
        return request != null && request.isRead();
    }

    public static Charset getCharset()
    {
        return CHARSET;
    }

    /**
     *  Gets the two-letter language from the 'lang' parameter or the Accept-Language header,
     *  falling back to the user's language or "en".
     */
    public String getLanguage()
    {
        // Ermittle Language
        String loggedInLanguage = null;
        {
            loggedInLanguage = RequestContext.current().getUserState().getLanguage();
        }

        if(StringUtil.isEmpty(loggedInLanguage))
        {
            loggedInLanguage = "en";
        }

        // Ermittle Language Parameter
        String language = null;
        {
            if(request != null)
            {
                language = request.getStringParameter("lang");
                if(StringUtil.isEmpty(language))
                {
                    // Ermittle Language Header
                    language = request.getAcceptLanguage();
                }
            }
        }

        String lang = (StringUtil.isEmpty(language) ? loggedInLanguage : language.toLowerCase());

        {
            int languageLen = StringUtil.length(lang);
            if(languageLen > 2)
            {
                lang = lang.substring(0, 2);
            }
        }

        return lang;

    } // end: public String getLanguage()

    public int getRequestType()
    {
        if(this.requestType == -1)
        {
            detectRequestType();
        }
        return this.requestType;
    }

    protected void detectRequestType()
    {
        this.requestType = this.requestPath.isJsonPath() ? 1 : 0;

        String contentType = request.getAccept();
        if(contentType != null)
        {
            if(contentType.equals("application/json") || contentType.equals("text/javascript"))
            {
                this.requestType = 1;
            }
            else if(contentType.equals("application/xml") || contentType.equals("text/xml"))
            {
                this.requestType = 2;
            }
            else if(contentType.equals("application/soap+xml"))
            {
                this.requestType = 4;
            }
            else if(contentType.equals("text/html"))
            {
                this.requestType = 0;
            }
            else if(contentType.equals("application/java-serialized-object"))
            {
                this.requestType = 7;
            }
            else if(contentType.replace(" ", "").equals("application/gzip;secsignmobile=v1"))
            {
                this.requestType = 6;
            }
        }
    }

    public boolean isHtml()
    {
        return getRequestType() == 0;
    }

    public boolean isXml()
    {
        return getRequestType() == 2;
    }

    public boolean isJson()
    {
        return getRequestType() == 1;
    }

    public boolean isPlainText()
    {
        return getRequestType() == 5;
    }

    public boolean isGzip() {
        return getRequestType() == 6;
    }

    public boolean isJavaSerialized()
    {
        return getRequestType() == 7;
    }

    public boolean isSoap()
    {
        return getRequestType() == 4;
    }

    protected boolean isDirectFileMode()
    {
        return getRequest().getRedirectMode() == 1;
    }

    protected boolean isRedirectMode()
    {
        return getRequest().getRedirectMode() == 5;
    }

    protected boolean isStaticFileMode()
    {
        return getRequest().getRedirectMode() == 3 || getRequest().getRedirectMode() == 4;
    }

    protected boolean isStreamMode()
    {
        return getRequest().getRedirectMode() == 7;
    }

    protected void sendError(int errorCode, String shortReason, String longReason, boolean isSevere)
    {
        // Sends an HTTP error code to the browser
        String errorMessage;
        String path = shortReason != null ? StringUtil.escapeHtml(shortReason) : "null";

        switch(errorCode)
        {
            case 403:
                errorMessage = "<HTML><BODY><BR><H1>Forbidden HTTP/1.1 403</H1><br/>Access is not allowed.<P class='errormsg'>"+ path+ "<P></BODY></HTML>";
                break;
            case 404:
                errorMessage = "<HTML><BODY><BR><H1>Not Found HTTP/1.1 404</H1><br/>The server could not find this file or directory.<P class='errormsg'>"+ path+ "<P></BODY></HTML>";
                break;
            case 401:
                errorMessage = "<HTML><BODY><BR><H1>Unauthorized HTTP/1.1 401</H1><br/>Access is not allowed.<P class='errormsg'>"+ path+ "<P></BODY></HTML>";
                break;
            case 400:
                errorMessage = "<HTML><BODY><BR><H1>Bad Request HTTP/1.1 400</H1><br/>The server could not understand this request.<P class='errormsg'>"+ path+ "<P></BODY></HTML>";
                break;
            case 405:
                errorMessage = "<HTML><BODY><BR><H1>Bad Method HTTP/1.1 405</H1><br/>The server could not understand this request.<P class='errormsg'>"+ path+ "<P></BODY></HTML>";
                break;
            default:
                errorMessage = "<HTML><BODY><BR><H1>Internal Server Error HTTP/1.1 500</H1><br/>Can't execute request.<P class='errormsg'>"+ path+ "<P></BODY></HTML>";
                break;
        }

        String logMessage = "Process error: " + shortReason + " (sending status '"+ errorCode + "' to client "+ getRemoteAddress()+ ")";
        if(longReason != null)
            logMessage = logMessage + " " + longReason;

        if(isSevere)
            Log.error(logMessage);
        else
            Log.warning(logMessage);

        try
        {
            sendResponse(errorCode, errorMessage, null);
        }
        catch(Exception e)
        {
            Log.error("Web server connection process error failed: " + e.getMessage());
            Log.exception(e);
        }
    }

    public void sendResponse(int statusCode, String message, String customHeader)
    {
        byte[] bodyBytes = null;

        if(null != message)
        {
            bodyBytes = message.getBytes(StandardCharsets.UTF_8);
        }

        ResponseBuilder builder = new ResponseBuilder()
                .setStatus(statusCode)
                .setServerName(getWebServerName())
                .setCspDirectives(getCspHeaders())
                .setCustomHeader(customHeader);

        boolean gzip = false;
        if(gzip && bodyBytes != null)
        {
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();

            try
            {
                GZIPOutputStream gzipstream = new GZIPOutputStream(outstream);

                gzipstream.write(bodyBytes);
                gzipstream.close(); // very important
                bodyBytes = outstream.toByteArray();

                builder.setContentEncoding("gzip");
            }
            catch (Exception e)
            {
                Log.warning("Could not gzip the error message for the HTTP response: " + e.getMessage());
                Log.exception(e);
            }
        }

        String contentType;
        if(isXml())
        {
            // Adapt mimetype if client wants a specific mimetype
            if("text/xml".equals(request.getAccept()))
                contentType = "text/xml";
            else
                contentType = "application/xml";
        }
        else if(isJson())
        {
            contentType = "application/json";
        }
        else if(isPlainText())
        {
            contentType = "text/plain";
        }
        else
        {
            contentType = "text/html";
        }

        String header = builder
                .setMimeType(contentType)
                .setContentLength(ArrayUtils.length(bodyBytes))
                .build();

        try
        {
            connection.write(header.getBytes(getCharset()), false);
            connection.write(bodyBytes);
        }
        catch(Exception e)
        {
            Log.exception(e, "Cannot send error message");
        }
    }

    @NotNull
    public Long getOrgFromHost()
    {
        return (this.orgFromHost != null) ? this.orgFromHost: Long.valueOf(1);
    }

    /**
     * Logs the start of the processing of a request from a browser.
     */
    protected void logRequestStart()
    {
        this.startTime = System.currentTimeMillis();

        if(isClosed()){
            Log.info("Cannot log request start time. The request is closed already.");
            return;
        }

        if(getPath().isQuietLogging())
        {
            if(Log.getConfig().getLevel() >= Log.LEVEL_PROTOCOL)
            {
                Log.protocol("HTTP " + request.getMethod() + ": " + StringUtil.truncate(getPath().toString(), 2048) +
                        " params:" + request.getParameterNames() + ", json:"+ request.getJson()+ ", accept:"+ request.getAccept()+ ", acceptedlanguage:"+ request.getAcceptLanguage()+
                        ", orgFromHost: " + getOrgFromHost());
            }
        }
        else
        {
            Log.info("HTTP " + request.getMethod() + ": " + StringUtil.truncate(getPath().toString(), 2048) +
                    " params:" + request.getParameterNames() + ", json:"+ request.getJson()+ ", accept:"+ request.getAccept()+ ", acceptedlanguage:"+ request.getAcceptLanguage()+
                    ", orgFromHost: " + getOrgFromHost());
        }
    }

    /**
     * Logs the end of the processing of a request from a browser.
     */
    protected void logRequestEnd()
    {
        RequestContext.release();

        long duration = System.currentTimeMillis() - this.startTime;
        if(isClosed()) {
            Log.info("Request (already closed) processed in " + duration + "ms. Cannot add time to metrics");
            return;
        }

        Log.info("Request '" + StringUtil.truncate(getPath().toString(), 2048) + "' processed in " + duration + "ms.");
        RequestContext.current().getMetrics().addRequestTime(getPath().getFilePath(), request.getMethod(), duration);
    }

}
