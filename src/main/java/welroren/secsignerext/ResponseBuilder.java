/*
 * Builds the text of an HTTP/1.1 status line and header block. forContent seeds the file name,
 * MIME type, length and modification time from an HttpResponse. Chained setters then adjust the
 * status, server name, cookies, CSP directives, caching, encoding and connection handling. build()
 * reads every field at that moment and joins the lines with CRLF, ending with the empty line that
 * closes the block.
 */
package welroren.secsignerext;

import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Builds the status line and header block of an HTTP response.
 */
public class ResponseBuilder {

  /**
   * Keys are lower-case extensions, and mimeTypeOf lower-cases before looking up, so "report.PDF"
   * finds application/pdf.
   */
  private static final Map<String, String> MIME_TYPES = Map.ofEntries(
      Map.entry("html", "text/html"), Map.entry("htm", "text/html"), Map.entry("css", "text/css"),
      Map.entry("js", "text/javascript"), Map.entry("json", "application/json"),
      Map.entry("xml", "application/xml"), Map.entry("txt", "text/plain"), Map.entry("svg", "image/svg+xml"),
      Map.entry("png", "image/png"), Map.entry("gif", "image/gif"), Map.entry("jpg", "image/jpeg"),
      Map.entry("jpeg", "image/jpeg"), Map.entry("ico", "image/x-icon"), Map.entry("woff", "font/woff"),
      Map.entry("woff2", "font/woff2"), Map.entry("ttf", "font/ttf"), Map.entry("pdf", "application/pdf"),
      Map.entry("zip", "application/zip"));

  private int status = 200;
  private String serverName;
  private List<CspDirective> cspDirectives = Collections.emptyList();
  private List<Cookie> cookies = Collections.emptyList();
  /**
   * A supplier rather than a list, so the headers are computed at build time and not when they are
   * set.
   */
  private Supplier<List<ResponseHeader>> extraHeaders = Collections::emptyList;
  private String customHeader;
  private String mimeType;
  private String fileName;
  /**
   * -1 means an unknown length: build then writes no Content-Length and, unless the status is 304,
   * adds Connection: close.
   */
  private long contentLength = -1;
  /**
   * Boxed so that null can mean no modification time, which makes build send Content-Disposition
   * for a named file instead of Last-Modified.
   */
  private Long lastModified;
  private String etag;
  private boolean cacheable;
  private String contentEncoding;
  private boolean closeConnection;

  /** A builder for the given content: its MIME type, file name, length and modification time. */
  public static ResponseBuilder forContent(HttpResponse response) {
    ResponseBuilder builder = new ResponseBuilder();
    builder.fileName = response.getFileName();
    // An explicit MIME type on the response wins; only without one is it derived from the file
    // name.
    builder.mimeType = response.getMimeType() != null ? response.getMimeType() : mimeTypeOf(response.getFileName());
    // For zipped content the length is left unknown, so no Content-Length is sent and the
    // connection is closed after the body.
    builder.contentLength = response.isZipped() ? -1 : response.getSize();
    builder.lastModified = response.getLastModified();
    return builder;
  }

  /** The MIME type for a file name by its extension; application/octet-stream when unknown. */
  public static String mimeTypeOf(String fileName) {
    // The table is consulted first; only when it has no entry does the JDK guess from the whole
    // name. Anything neither knows falls back to application/octet-stream.
    String type = MIME_TYPES.get(FileUtil.getExtension(fileName).toLowerCase());
    if (type == null && fileName != null) {
      type = URLConnection.guessContentTypeFromName(fileName);
    }
    return type == null ? "application/octet-stream" : type;
  }

  public ResponseBuilder setStatus(int status) {
    this.status = status;
    return this;
  }

  public ResponseBuilder setServerName(String serverName) {
    this.serverName = serverName;
    return this;
  }

  public ResponseBuilder setCspDirectives(List<CspDirective> cspDirectives) {
    this.cspDirectives = cspDirectives;
    return this;
  }

  public ResponseBuilder setCookies(List<Cookie> cookies) {
    this.cookies = cookies;
    return this;
  }

  public ResponseBuilder setExtraHeaders(Supplier<List<ResponseHeader>> extraHeaders) {
    this.extraHeaders = extraHeaders;
    return this;
  }

  /** A complete header line (without line end) added as it is; null adds nothing. */
  public ResponseBuilder setCustomHeader(String customHeader) {
    this.customHeader = customHeader;
    return this;
  }

  public String getMimeType() {
    return mimeType;
  }

  public ResponseBuilder setMimeType(String mimeType) {
    this.mimeType = mimeType;
    return this;
  }

  /** True when the content is a named file. */
  public boolean isFile() {
    return fileName != null;
  }

  public String getFileName() {
    return fileName;
  }

  public ResponseBuilder setEtag(String etag) {
    this.etag = etag;
    return this;
  }

  public ResponseBuilder setCacheable(boolean cacheable) {
    this.cacheable = cacheable;
    return this;
  }

  public String getLastModified() {
    return lastModified == null ? null : httpDate(lastModified);
  }

  public long getContentLength() {
    return contentLength;
  }

  /** The content length; a negative value sends none (the connection is then closed). */
  public ResponseBuilder setContentLength(long contentLength) {
    this.contentLength = contentLength;
    return this;
  }

  public ResponseBuilder setContentEncoding(String contentEncoding) {
    this.contentEncoding = contentEncoding;
    return this;
  }

  public ResponseBuilder setCloseConnection(boolean closeConnection) {
    this.closeConnection = closeConnection;
    return this;
  }

  private static String httpDate(long millis) {
    // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US keeps
    // the day and month names in English, as HTTP dates require; 0 gives "Thu, 01 Jan 1970
    // 00:00:00 GMT".
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(millis));
  }

  private static String reason(int status) {
    switch (status) {
      case 200: return "OK";
      case 201: return "Created";
      case 204: return "No Content";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 303: return "See Other";
      case 304: return "Not Modified";
      case 307: return "Temporary Redirect";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 409: return "Conflict";
      case 503: return "Service Unavailable";
      // Codes missing from the table get a generic phrase: 502 gives "Internal Server Error" and
      // 418 gives "HTTP/1.1 418 Status".
      default: return status >= 500 ? "Internal Server Error" : "Status";
    }
  }

  /** The status line and headers, ending with the empty line. */
  public String build() {
    List<String> lines = new ArrayList<>();
    lines.add("HTTP/1.1 " + status + " " + reason(status));
    lines.add("Date: " + httpDate(System.currentTimeMillis()));
    if (serverName != null) {
      lines.add("Server: " + StringUtil.toHeaderValue(serverName));
    }
    // The supplier is called here, once for each build call.
    for (ResponseHeader header : extraHeaders.get()) {
      lines.add(header.getName() + ": " + StringUtil.toHeaderValue(header.getValue()));
    }
    if (customHeader != null) {
      lines.add(StringUtil.toHeaderValue(customHeader));
    }
    if (!cspDirectives.isEmpty()) {
      List<String> directives = new ArrayList<>();
      cspDirectives.forEach(d -> directives.add(d.toString()));
      lines.add("Content-Security-Policy: " + String.join("; ", directives));
    }
    for (Cookie cookie : cookies) {
      lines.add("Set-Cookie: " + StringUtil.toHeaderValue(cookie.getHeaderValue()));
    }
    if (mimeType != null) {
      lines.add("Content-Type: " + mimeType + (mimeType.startsWith("text/") || mimeType.endsWith("json")
          ? "; charset=UTF-8" : ""));
    }
    if (contentEncoding != null) {
      lines.add("Content-Encoding: " + contentEncoding);
    }
    if (etag != null) {
      lines.add("ETag: " + etag);
    }
    if (lastModified != null) {
      lines.add("Last-Modified: " + getLastModified());
    } else if (fileName != null) {
      // a named file of no modification time (new HttpResponse(content, fileName)) is a download
      lines.add("Content-Disposition: attachment; filename=\"" + StringUtil.toHeaderValue(fileName) + "\"");
    }
    // Exactly one Cache-Control line: no-cache lets clients store the content but revalidate it,
    // and no-store forbids storing it.
    lines.add(cacheable ? "Cache-Control: no-cache" : "Cache-Control: no-store");
    // A 304 never carries Content-Length, even when a length is known.
    if (status != 304 && contentLength >= 0) {
      lines.add("Content-Length: " + contentLength);
    }
    // && binds tighter than ||. For example, length -1 with status 200 closes the connection,
    // while length -1 with status 304 closes it only if closeConnection is set.
    if (closeConnection || contentLength < 0 && status != 304) {
      lines.add("Connection: close");
    }
    // The join leaves the last header without a line end, so CRLF is appended twice: once to end
    // that header and once for the empty line.
    return String.join("\r\n", lines) + "\r\n\r\n";
  }
}
