/*
 * Drives the eID, SOAP and serialized-object API routes of the running test server over HTTP and
 * checks their effect in the SecSignReqQueueE table through pooled connections. send builds each
 * request with a one-second timeout, eid reads a JSON answer and adds its status, soap wraps a
 * type list in a queueRequests envelope, and queued counts rows per type. The serialized test sets
 * an allowed-address property on the shared server properties and removes it afterwards, so later
 * tests see the default.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIRequest;

/**
 * The eID routes and the PKI API endpoint, through the running server.
 */
class HandlerTest {

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
  }

  /**
   * A null type sends no Content-Type header, and a null body sends an empty body.
   */
  static HttpResponse<byte[]> send(String method, String path, String type, byte[] body) throws Exception {
    java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(
        URI.create("http://127.0.0.1:" + TestServer.port + path)).timeout(Duration.ofSeconds(1))
        .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
    if (type != null) {
      b.header("Content-Type", type);
    }
    return TestServer.client.send(b.build(), BodyHandlers.ofByteArray());
  }

  /**
   * Adds the status code under "status" so each check reads one object; the body must parse as
   * JSON even for the 404 answer.
   */
  static JSONObject eid(String path) throws Exception {
    HttpResponse<byte[]> r = send("GET", path, null, null);
    return new JSONObject(new String(r.body())).put("status", r.statusCode());
  }

  @Test
  void eidPathsReachTheSessionOrTheDirectService() throws Exception {
    // A new personalization session starts at step 0, and a second call with its sessionId is step
    // 1, while the same id on the signing path is 404.
    JSONObject opened = eid("/eid/personalization");
    assertEquals(200, opened.getInt("status"));
    assertEquals(0, opened.getInt("step"));
    String id = opened.getString("sessionId");
    assertEquals(1, eid("/eid/personalization?sessionId=" + id).getInt("step"));
    assertEquals(404, eid("/eid/signing?sessionId=" + id).getInt("status"));
    // Without a sessionId, signing answers with its service name; identify is served directly,
    // with a new 32-character session id.
    assertEquals("signing", eid("/eid/signing").getString("service"));
    JSONObject direct = eid("/eid/identify");
    assertEquals("direct", direct.getString("service"));
    assertEquals(32, direct.getString("sessionId").length());
  }

  static byte[] soap(String types) {
    return ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><queueRequests>"
        + "<customerRequestId>c1</customerRequestId><types>" + types + "</types></queueRequests></soap:Body>"
        + "</soap:Envelope>").getBytes();
  }

  /**
   * The connection is closed in finally so each count hands its pooled connection back even when
   * the query fails.
   */
  static int queued(int type) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    try (Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM SecSignReqQueueE WHERE Type = " + type)) {
      rs.next();
      return rs.getInt(1);
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  @Test
  void soapGetNamesTheSoapUrlAndTheServers() throws Exception {
    // The answer lists the SOAP URL first, then each name from SecAppServer, one per line.
    HttpResponse<byte[]> r = send("GET", "/SOAP?SecAppServer=app1,app2", null, null);
    assertEquals(200, r.statusCode());
    assertEquals("http://127.0.0.1:" + TestServer.port + "/SOAP\napp1\napp2\n", new String(r.body()));
  }

  @Test
  void soapPostIsProcessedInOneTransaction() throws Exception {
    // The types carry a space after the comma and are both queued, one row each.
    HttpResponse<byte[]> r = send("POST", "/SOAP", "application/soap+xml", soap("4711, 4712"));
    assertEquals(200, r.statusCode());
    String answer = new String(r.body());
    assertTrue(answer.contains("<queueRequestsResponse><customerRequestId>c1</customerRequestId><queueId>"), answer);
    assertEquals(1, queued(4711));
    assertEquals(1, queued(4712));
    // the second type fails after the first is queued: the whole request is rolled back, answered as an error
    assertEquals(500, send("POST", "/SOAP", "application/soap+xml", soap("4713,x")).statusCode());
    assertEquals(0, queued(4713));
  }

  @Test
  @SuppressWarnings("unchecked")
  void serializedPostOnlyFromAllowedAddresses() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new SecPKIRequest("queueRequests", "c2", "org", Map.of("types", "4721")));
    }
    String type = "application/java-serialized-object";
    // Without the property, the serialized POST is refused with 500 and nothing is queued.
    assertEquals(500, send("POST", "/api", type, bytes.toByteArray()).statusCode());
    assertEquals(0, queued(4721));
    TestServer.properties.setProperty("api.serialized.allowed", "192.0.2.1, 127.0.0.1");
    try {
      HttpResponse<byte[]> r = send("POST", "/api", type, bytes.toByteArray());
      assertEquals(200, r.statusCode());
      assertEquals(type, r.headers().firstValue("Content-Type").orElseThrow());
      // The answer is a serialized map with the customer request id and one queue id per requested
      // type, here one.
      Map<String, Object> answer = (Map<String, Object>) new ObjectInputStream(new ByteArrayInputStream(r.body())).readObject();
      assertEquals("c2", answer.get("customerRequestId"));
      assertEquals(1, ((List<Long>) answer.get("queueIds")).size());
      assertEquals(1, queued(4721));
    } finally {
      // Removed in finally so a failed assertion cannot leave the address allowed for later tests.
      TestServer.properties.remove("api.serialized.allowed");
    }
  }
}
