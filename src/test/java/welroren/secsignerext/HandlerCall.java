package welroren.secsignerext;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the processing that a handler does behind its licence check (a method of the handler, by
 * reflection) on a request sent over a local socket; the handler is created as the dispatcher
 * creates it, on the running test server's database, and its answer is read from the socket.
 */
public final class HandlerCall {

  /** An answer: status, headers (names in lower case) and body (bytes as ISO-8859-1 characters). */
  public record Answer(int status, Map<String, String> headers, String body) {
    public String header(String name) {
      return headers.get(name);
    }
  }

  /** Creates the handler as the dispatcher does. */
  public interface Factory {
    HttpRequest create(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
        ServiceFactory session);
  }

  private HandlerCall() {
  }

  /**
   * Sends the raw request, runs the handler's method that takes a database connection, with a
   * connection of the pool (committed afterwards) or with null, and returns the answer.
   */
  public static Answer run(byte[] request, Factory factory, String method, boolean withConnection) throws Exception {
    TestServer.start();
    RequestContext ctx = RequestContext.getInstance();
    try (ServerSocket listener = new ServerSocket(0);
        Socket client = new Socket("127.0.0.1", listener.getLocalPort());
        Socket socket = listener.accept()) {
      client.getOutputStream().write(request);
      RequestParams params = new RequestParams(socket.getInputStream());
      params.readBody(socket.getInputStream());
      HttpRequest handler = factory.create(new HttpConnection(TestServer.server, socket), params,
          new RequestPath(params), 1L, ctx.findSession(params.getCookie(ServiceFactory.COOKIE_NAME)));
      Method m = null;
      for (Class<?> c = handler.getClass(); m == null; c = c.getSuperclass()) {
        for (Method declared : c.getDeclaredMethods()) {
          m = declared.getName().equals(method) ? declared : m;
        }
      }
      m.setAccessible(true);
      Connection con = withConnection ? ctx.openConnection() : null;
      try {
        m.invoke(handler, con);
      } finally {
        ctx.closeConnection(con);
      }
      if (!socket.isClosed()) {
        socket.shutdownOutput();
      }
      return parse(new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
    }
  }

  private static Answer parse(String text) {
    if (text.isEmpty()) {
      return new Answer(0, Map.of(), "");
    }
    int end = text.indexOf("\r\n\r\n");
    String[] lines = text.substring(0, end).split("\r\n");
    Map<String, String> headers = new HashMap<>();
    for (int i = 1; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      headers.put(lines[i].substring(0, colon).toLowerCase(), lines[i].substring(colon + 1).trim());
    }
    return new Answer(Integer.parseInt(lines[0].split(" ")[1]), headers, text.substring(end + 4));
  }
}
