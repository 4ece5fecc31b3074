package welroren.secpki.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the fallback server, a remote server outside this project: an HTTP server on the
 * JDK's com.sun.net.httpserver that takes the batches SecPKIApiIntern posts, records each batch and
 * answers the queue ID of the request it needs next, one above the highest ID it holds. While it is
 * made unavailable it answers HTTP 503 and counts the refused batches.
 */
public class FallbackServer {

  /** A batch received: the start ID sent with it (null for none), its request IDs and the login. */
  public record Batch(Long startId, List<Long> ids, String login) {
  }

  private final HttpServer server;
  private final List<Batch> batches = new CopyOnWriteArrayList<>();
  private volatile boolean available = true;
  private volatile int refused;
  private long nextId;

  /**
   * Starts the server on a free local port.
   *
   * @param nextId the first queue ID it lacks: it already holds the requests below
   */
  public FallbackServer(long nextId) throws IOException {
    this(nextId, 0);
  }

  private FallbackServer(long nextId, int port) throws IOException {
    this.nextId = nextId;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the stand-in, holding no requests, on the port given, printing its URL. */
  public static void main(String[] args) throws IOException {
    System.out.println(new FallbackServer(1, Integer.parseInt(args[0])).getUrl());
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/replicate";
  }

  public List<Batch> getBatches() {
    return batches;
  }

  public int getRefused() {
    return refused;
  }

  public void setAvailable(boolean available) {
    this.available = available;
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    if (!available) {
      refused++;
      exchange.sendResponseHeaders(503, -1);
      exchange.close();
      return;
    }
    Map<String, List<String>> form = SecPKIApiIntern.parseForm(
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    List<Long> ids = new ArrayList<>();
    for (String request : form.getOrDefault("request", List.of())) {
      long id = Long.parseLong(request.substring(0, request.indexOf(',')));
      ids.add(id);
      nextId = Math.max(nextId, id + 1);
    }
    String startId = SecPKIApiIntern.first(form, "startId");
    batches.add(new Batch(startId == null ? null : Long.valueOf(startId), ids,
        SecPKIApiIntern.first(form, "login")));
    byte[] answer = ("status=0&message=OK&nextId=" + nextId).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }
}
