package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A parsed HTTP request: request line, headers, query and body parameters, cookies and
 * authorization.
 */
public class RequestParams {

  private static final int MAX_LINE = 16 * 1024;

  private final String method;
  private final String requestUrl;
  private final String[] headerLines;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private final Map<String, Object> parameters = new LinkedHashMap<>();
  private ParamSource paramSource;
  private final Map<String, UploadedContent> uploads = new LinkedHashMap<>();
  private final List<UploadedContent> files = new ArrayList<>();
  private byte[] body;
  private boolean read;

  /**
   * Reads the request line and the headers. A stream that ends before the request line (the client
   * closed a kept-alive connection) gives a WorkflowException with code 423.
   */
  public RequestParams(InputStream in) throws IOException, WorkflowException {
    String line = readLine(in);
    if (line == null) {
      throw new WorkflowException("The client closed the connection.", 423);
    }
    String[] requestLine = line.split(" ");
    if (requestLine.length < 2) {
      throw new IOException("Malformed HTTP request line: " + StringUtil.truncate(line, 200));
    }
    method = requestLine[0].toUpperCase(Locale.ROOT);
    requestUrl = requestLine[1];

    List<String> lines = new ArrayList<>();
    while ((line = readLine(in)) != null && !line.isEmpty()) {
      lines.add(line);
      int colon = line.indexOf(':');
      if (colon > 0) {
        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
      }
    }
    headerLines = lines.toArray(new String[0]);

    int query = requestUrl.indexOf('?');
    if (query >= 0) {
      parseForm(requestUrl.substring(query + 1), parameters);
    }
    read = true;
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0) {
      if (c == '\n') {
        break;
      }
      if (line.size() >= MAX_LINE) {
        throw new IOException("HTTP header line too long.");
      }
      line.write(c);
    }
    if (c < 0 && line.size() == 0) {
      return null;
    }
    String s = line.toString(StandardCharsets.ISO_8859_1);
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }

  /** Adds the name=value pairs of an URL-encoded form; a repeated name collects a String[]. */
  static void parseForm(String form, Map<String, Object> target) {
    for (String pair : form.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      addValue(target, name, value);
    }
  }

  /** Puts the value under the name; a repeated name collects a String[]. */
  private static void addValue(Map<String, Object> target, String name, String value) {
    Object old = target.get(name);
    if (old == null) {
      target.put(name, value);
    } else if (old instanceof String[]) {
      String[] values = java.util.Arrays.copyOf((String[]) old, ((String[]) old).length + 1);
      values[values.length - 1] = value;
      target.put(name, values);
    } else {
      target.put(name, new String[] {(String) old, value});
    }
  }

  /**
   * Reads the body of Content-Length bytes. An URL-encoded form body becomes the param source; a
   * multipart/form-data body too, its files received through the context's MimePartFactory.
   */
  public void readBody(InputStream in) throws IOException {
    String lengthHeader = getHeader("Content-Length");
    int length = lengthHeader == null ? 0 : Integer.parseInt(lengthHeader.trim());
    String contentType = getHeader("Content-Type");
    if (contentType != null && contentType.startsWith("multipart/form-data")) {
      readParts(in, length, contentType);
      return;
    }
    body = in.readNBytes(length);
    if (body.length < length) {
      throw new IOException("The request body ended after " + body.length + " of " + length + " bytes.");
    }
    if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
      Map<String, Object> form = new LinkedHashMap<>(parameters);
      parseForm(new String(body, StandardCharsets.UTF_8), form);
      paramSource = () -> form;
    }
  }

  private void readParts(InputStream in, long length, String contentType) throws IOException {
    String boundary = null;
    for (String attribute : contentType.split(";")) {
      if (attribute.trim().startsWith("boundary=")) {
        boundary = attribute.trim().substring(9).replace("\"", "");
      }
    }
    if (boundary == null) {
      throw new IOException("The multipart body has no boundary.");
    }
    InputStream body = new InputStream() {
      private long left = length;

      @Override
      public int read() throws IOException {
        if (left <= 0) {
          return -1;
        }
        left--;
        return in.read();
      }
    };
    Map<String, Object> form = new LinkedHashMap<>(parameters);
    MimeBodyIterator parts = new MimeBodyIterator(body, boundary);
    MimeHeader header;
    while ((header = parts.nextPart()) != null) {
      if (header.getFileName() == null) {
        addValue(form, header.getName(), new String(parts.getBodyStream().readAllBytes(), StandardCharsets.UTF_8));
      } else {
        MimePart part = RequestContext.getInstance().getMimePartFactory().createMimePart(header, parts);
        part.readBody(parts.getBodyStream(), parts);
        UploadedContent file = part.createContent();
        uploads.put(header.getName(), file);
        files.add(file);
      }
    }
    body.transferTo(java.io.OutputStream.nullOutputStream());
    paramSource = () -> form;
  }

  /** The file uploaded in the form field (the last one of a repeated field), null for none. */
  public UploadedContent getUploadedFile(String name) {
    return uploads.get(name);
  }

  public UploadedContent getFile(String name) {
    return getUploadedFile(name);
  }

  /** Every file uploaded with the request, in the order received. */
  public List<UploadedContent> getFiles() {
    return files;
  }

  /** True when the request has a parameter or an uploaded file of the name. */
  public boolean hasParam(String name) {
    return getParameter(name) != null || uploads.containsKey(name);
  }

  public String getHeader(String name) {
    return headers.get(name.toLowerCase(Locale.ROOT));
  }

  public String[] getHeaderLines() {
    return headerLines;
  }

  public String getMethod() {
    return method;
  }

  public boolean isPost() {
    return "POST".equals(method);
  }

  public boolean isPut() {
    return "PUT".equals(method);
  }

  public boolean isRead() {
    return read;
  }

  /** The URL of the request line: path and query. */
  public String getRequestUrl() {
    return requestUrl;
  }

  public String getHost() {
    return getHeader("Host");
  }

  public String getUserAgent() {
    return getHeader("User-Agent");
  }

  public String getAccept() {
    return getHeader("Accept");
  }

  public String getAcceptLanguage() {
    return getHeader("Accept-Language");
  }

  public boolean acceptsGzip() {
    return StringUtil.contains(getHeader("Accept-Encoding"), "gzip");
  }

  /** True when the client asks not to use its cache (a forced reload), so CSS is sent anew. */
  public boolean excludesCss() {
    return StringUtil.contains(getHeader("Cache-Control"), "no-cache");
  }

  public boolean hasIfNoneMatch() {
    return getHeader("If-None-Match") != null;
  }

  public String getIfNoneMatch() {
    return getHeader("If-None-Match");
  }

  public boolean hasIfModifiedSince() {
    return getIfModifiedSince() != null;
  }

  public Date getIfModifiedSince() {
    String value = getHeader("If-Modified-Since");
    if (value == null) {
      return null;
    }
    try {
      return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value);
    } catch (ParseException e) {
      return null;
    }
  }

  /** The addresses of the X-Forwarded-For header, null when there is none. */
  public String[] getForwardedFor() {
    String value = getHeader("X-Forwarded-For");
    if (value == null) {
      return null;
    }
    String[] addresses = value.split(",");
    for (int i = 0; i < addresses.length; i++) {
      addresses[i] = addresses[i].trim();
    }
    return addresses;
  }

  /**
   * How a file request is answered: 2 header only (HEAD), 3 the file (GET), 4 the file (POST); 0
   * for any other method.
   */
  public int getRedirectMode() {
    switch (method) {
      case "HEAD": return 2;
      case "GET": return 3;
      case "POST": return 4;
      default: return 0;
    }
  }

  public boolean hasAuthorization() {
    return getHeader("Authorization") != null;
  }

  /** The scheme of the Authorization header, e.g. "Basic". */
  public String getAuthType() {
    String auth = getHeader("Authorization");
    return auth == null ? null : auth.split(" ")[0];
  }

  private String[] getBasicCredentials() {
    String auth = getHeader("Authorization");
    if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    try {
      String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = decoded.indexOf(':');
      return colon < 0 ? new String[] {decoded, null}
          : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public String getAuthUser() {
    return getUsername();
  }

  /** The user name of HTTP Basic authorization, null without one. */
  public String getUsername() {
    String[] credentials = getBasicCredentials();
    return credentials == null ? null : credentials[0];
  }

  /** The password of HTTP Basic authorization, null without one. */
  public String getPassword() {
    String[] credentials = getBasicCredentials();
    return credentials == null ? null : credentials[1];
  }

  /** The value of the named cookie, null when the request has none. */
  public String getCookie(String name) {
    String cookies = getHeader("Cookie");
    if (cookies != null) {
      for (String cookie : cookies.split(";")) {
        int eq = cookie.indexOf('=');
        if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) {
          return cookie.substring(eq + 1).trim();
        }
      }
    }
    return null;
  }

  public byte[] getBody() {
    return body;
  }

  /** The body when it is JSON, else null. */
  public String getJson() {
    return body != null && StringUtil.contains(getHeader("Content-Type"), "json")
        ? new String(body, StandardCharsets.UTF_8) : null;
  }

  /** The parameters of the body, null when the body has none. */
  public ParamSource getParamSource() {
    return paramSource;
  }

  public Set<String> getParameterNames() {
    return getAllParameters().keySet();
  }

  private Map<String, Object> getAllParameters() {
    return paramSource != null ? paramSource.getParameters() : parameters;
  }

  /** A parameter's value, typed as the caller takes it (a String, or a String[] when repeated). */
  @SuppressWarnings("unchecked")
  public <T> T getParameter(String name) {
    return (T) getAllParameters().get(name);
  }

  /** The number of parameters of the query and the form body together. */
  public int getParameterCount() {
    return getAllParameters().size();
  }

  /** A parameter as text: the first value of a repeated one; null when missing. */
  public String getStringParameter(String name) {
    Object value = getParameter(name);
    return value instanceof String[] ? ((String[]) value)[0] : (String) value;
  }

  /** The query parameters whose names start with the prefix (all for null). */
  public Map<String, Object> getParameterMap(String prefix) {
    Map<String, Object> result = new LinkedHashMap<>();
    parameters.forEach((name, value) -> {
      if (prefix == null || name.startsWith(prefix)) {
        result.put(name, value);
      }
    });
    return result;
  }
}
