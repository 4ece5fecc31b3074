package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * Builds the PKI API's answer to a SOAP GET: the SOAP URL, then the application servers, one a line.
 */
public final class ResponseFactory {

  private ResponseFactory() {
  }

  /** The text; appServers null for none. */
  public static HttpResponse create(String soapUrl, String[] appServers) {
    StringBuilder text = new StringBuilder(soapUrl).append('\n');
    if (appServers != null) {
      for (String server : appServers) {
        text.append(server.trim()).append('\n');
      }
    }
    return new HttpResponse(null, "text/plain", text.toString().getBytes(StandardCharsets.UTF_8), null, null, null);
  }
}
