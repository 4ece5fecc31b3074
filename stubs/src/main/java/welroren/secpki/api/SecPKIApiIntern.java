package welroren.secpki.api;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SecSignReqQueueE;

/**
 * Stand-in for the client of the internal PKI API (outside this project), with the one call the
 * request forwarder makes: it posts a batch of queued requests as a form to the fallback server's
 * URL and reads the status and the next queue ID from the form the server answers.
 */
public class SecPKIApiIntern {

  private final HttpClient client = HttpClient.newHttpClient();
  private final String url;

  public SecPKIApiIntern(String url) {
    this.url = url;
  }

  /**
   * Sends the requests ("request=id,type,created millis"), the login and the start ID.
   *
   * @param async unused: the call always waits for the server's answer
   */
  public ReplicationResponse replicateSecSignIDRequests(ReplicationRequest request, boolean async)
      throws SecPKIApiException {
    StringBuilder form = new StringBuilder();
    add(form, "login", request.login);
    add(form, "password", request.password);
    add(form, "secret", request.secret);
    add(form, "startId", request.startId);
    for (SecSignReqQueueE queued : request.requests) {
      add(form, "request", queued.getId() + "," + queued.getType() + "," + queued.getDateCreated().getTime());
    }
    HttpResponse<String> answer;
    try {
      answer = client.send(HttpRequest.newBuilder(URI.create(url))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
          HttpResponse.BodyHandlers.ofString());
    } catch (IOException e) {
      throw new SecPKIApiException("The fallback server " + url + " cannot be reached: " + e.getMessage(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new SecPKIApiException("Interrupted while waiting for the fallback server " + url, e);
    }
    if (answer.statusCode() != 200) {
      throw new SecPKIApiException("The fallback server " + url + " answered HTTP " + answer.statusCode());
    }
    Map<String, List<String>> fields = parseForm(answer.body());
    String nextId = first(fields, "nextId");
    return new ReplicationResponse(Integer.parseInt(first(fields, "status")), first(fields, "message"),
        nextId == null ? null : Long.valueOf(nextId));
  }

  private static void add(StringBuilder form, String name, Object value) {
    if (value != null) {
      form.append(form.length() == 0 ? "" : "&").append(name).append('=')
          .append(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
    }
  }

  /** The fields of a form, each with its values in order. */
  static Map<String, List<String>> parseForm(String form) {
    Map<String, List<String>> fields = new HashMap<>();
    for (String pair : form.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        fields.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<>())
            .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return fields;
  }

  static String first(Map<String, List<String>> fields, String name) {
    List<String> values = fields.get(name);
    return values == null ? null : values.get(0);
  }
}
