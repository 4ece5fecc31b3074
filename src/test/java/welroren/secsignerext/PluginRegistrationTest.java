/*
 * Starts the shared server, logs in dashboard user alice over HTTP and adds the two user groups
 * that registrations are placed in. Listing and deleting go over HTTP with the helpers of
 * AdminResourcesTest. Registrations and updates are run by post: it parses a raw POST into
 * RequestParams, builds the resource with a given session and calls doPost with a context whose
 * licence is set. Results are read back with SQL through value. Each test uses its own client
 * address, so the per-address limit hit in one test cannot affect another.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.AdminResourcesTest.http;
import static welroren.secsignerext.AdminResourcesTest.json;
import static welroren.secsignerext.AdminResourcesTest.sql;
import static welroren.secsignerext.AdminResourcesTest.value;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * rest/v2/PluginRegistration: the server info, the list and deletion over HTTP; the registration,
 * which the licence check guards, called directly behind the check.
 */
class PluginRegistrationTest {

  static String alice;
  /**
   * Session factory for alice in organisation 1 whose permission set holds '*', used as the
   * registering session.
   */
  static final ServiceFactory ALICE = new ServiceFactory("t", 1, "alice", 1, 1, null, Set.of("*"), true);

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
    alice = TestServer.login("alice");
    sql("INSERT INTO UserGroup (OrgId, Name) VALUES (1, 'Nextcloud Addons'), (1, 'Keycloak Addons')");
  }

  /**
   * Runs the POST of the path and query as the session from the client address, in a context whose
   * licence is set (what lies behind the licence check); returns the response data.
   */
  static Map<String, Object> post(String pathAndQuery, String ip, ServiceFactory session) throws Exception {
    // The client address goes in X-Forwarded-For, and the tests find the rows it produces by
    // PluginReg.RemoteIp; the raw bytes are parsed as ISO-8859-1.
    String raw = "POST /rest/v2/PluginRegistration" + pathAndQuery + " HTTP/1.1\r\nHost: localhost\r\n"
        + "X-Forwarded-For: " + ip + "\r\n\r\n";
    RequestParams params = new RequestParams(new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));
    PluginRegistrationResource resource = new PluginRegistrationResource(null, params, new RequestPath(params), 1L,
        session);
    RequestContext ctx = RequestContext.getInstance();
    // Same setup as LicensedContext.create: doPost gets this licensed context, while the
    // connection is opened and registered on the real one.
    RequestContext licensed = new RequestContext(ctx.getSettings()) {
      @Override
      public Licence getLicence() {
        return new Licence(null) {
          @Override
          public boolean isSet() {
            return true;
          }
        };
      }
    };
    Connection con = ctx.openConnection();
    try {
      ctx.register(Connection.class, con);
      resource.doPost(licensed, con);
    } catch (Exception e) {
      // A failure rolls the transaction back before the exception is rethrown, so a refused
      // registration leaves no rows, as the test of bad parameters checks.
      ctx.rollback(con, e);
      throw e;
    } finally {
      ctx.closeConnection(con);
    }
    // The response data that doPost filled; reached only when doPost did not throw.
    return resource.responseData;
  }

  static Map<String, Object> register(int type, String ip) throws Exception {
    // Registers plugin nc-plugin for the site Cloud with the given type, as alice from the given
    // address.
    return post("?url=https://cloud.example/x&siteName=Cloud&pluginName=nc-plugin&pluginType=" + type, ip, ALICE);
  }

  static int status(ApiException e) {
    return e.getHttpStatus();
  }

  @Test
  void serverInfoWithoutLogin() throws Exception {
    JSONObject info = json("GET", "rest/v2/PluginRegistration/ServerInfo", null, null);
    assertEquals(13, info.getInt("majorVersion"));
    assertEquals(16, info.getInt("minorVersion"));
    assertEquals(0, info.getInt("patchVersion"));
  }

  @Test
  void registrationWithoutLicenceIsRefused() throws Exception {
    // Over HTTP the real licence check runs; without a licence it answers 403 with a generic error
    // message.
    var r = http("POST", "rest/v2/PluginRegistration", alice,
        "url=https://a.example/&siteName=A&pluginName=p&pluginType=2");
    assertEquals(403, r.statusCode());
    assertEquals("PluginRegistration Request Failed.", new JSONObject(r.body()).getString("error"));
  }

  @Test
  void registrationCreatesPinAccountInGroup() throws Exception {
    Map<String, Object> created = register(2, "127.0.0.21");
    String account = (String) created.get("accountName");
    String password = (String) created.get("password");
    // Type 2 gives an account PLUGIN_NEXTCLOUD_ plus 12 upper-case letters or digits and a
    // 14-character alphanumeric password with at least two digits, two lower-case and two
    // upper-case letters.
    assertTrue(account.matches("PLUGIN_NEXTCLOUD_[A-Z0-9]{12}"), account);
    assertTrue(password.matches("[A-Za-z0-9]{14}") && password.replaceAll("[^0-9]", "").length() >= 2
        && password.replaceAll("[^a-z]", "").length() >= 2 && password.replaceAll("[^A-Z]", "").length() >= 2, password);
    long userId = (Long) value("SELECT Id FROM UserAccount WHERE UserName = '" + account + "'");
    assertEquals("Nextcloud Addons", value("SELECT g.Name FROM UserRole r JOIN UserGroup g ON g.Id = r.UserGroupId"
        + " WHERE r.UserId = " + userId));
    assertEquals("nc-plugin", value("SELECT r.PluginName FROM PluginReg r JOIN Pin p ON p.Id = r.PinId"
        + " WHERE p.UserIdId = " + userId));
    // The generated credentials must work for a dashboard log-in.
    assertEquals(200, http("POST", "rest/login/v1/DashboardLogin", null, "username=" + account + "&password=" + password)
        .statusCode());

    // The PIN account updates its own registration.
    ServiceFactory plugin = new ServiceFactory("p", userId, account, 1, 1, null,
        Set.of("welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs"), true);
    // The account's own session, holding only the updatePluginRegs permission, updates e-mail and
    // plugin name; alice's session is refused with 403 for Update.
    assertEquals(Boolean.TRUE, post("/Update?email=ops@cloud.example&pluginName=nc-2", "127.0.0.22", plugin).get("success"));
    assertEquals("ops@cloud.example", value("SELECT r.Email FROM PluginReg r JOIN Pin p ON p.Id = r.PinId"
        + " WHERE p.UserIdId = " + userId));
    assertEquals(403, status(assertThrows(ApiException.class, () -> post("/Update?email=x@y", "127.0.0.22", ALICE))));
  }

  @Test
  void badTypeOrMissingParameterIsRefused() throws Exception {
    // Type 8 and a missing siteName are refused with 403, an extra path segment with 400, and none
    // leaves a PluginReg row for the address.
    assertEquals(403, status(assertThrows(ApiException.class, () -> register(8, "127.0.0.31"))));
    assertEquals(403, status(assertThrows(ApiException.class,
        () -> post("?url=https://a.example/&pluginName=p&pluginType=2", "127.0.0.31", ALICE))));
    assertEquals(400, status(assertThrows(ApiException.class, () -> post("/a/b", "127.0.0.31", ALICE))));
    assertNull(value("SELECT Id FROM PluginReg WHERE RemoteIp = '127.0.0.31'"));
  }

  @Test
  void registrationsFromOneAddressAreLimited() throws Exception {
    // The first registration from an address succeeds, and a second right after it gets 503.
    register(7, "127.0.0.41");
    assertEquals(503, status(assertThrows(ApiException.class, () -> register(7, "127.0.0.41"))));
    // Registrations 5 to 60 minutes old: two let another in, three do not.
    sql("UPDATE PluginReg SET LastAccess = {fn TIMESTAMPADD(SQL_TSI_MINUTE, -10, CURRENT_TIMESTAMP)}"
        + " WHERE RemoteIp = '127.0.0.41'");
    register(7, "127.0.0.41");
    sql("UPDATE PluginReg SET LastAccess = {fn TIMESTAMPADD(SQL_TSI_MINUTE, -10, CURRENT_TIMESTAMP)}"
        + " WHERE RemoteIp = '127.0.0.41'");
    register(7, "127.0.0.41");
    sql("UPDATE PluginReg SET LastAccess = {fn TIMESTAMPADD(SQL_TSI_MINUTE, -10, CURRENT_TIMESTAMP)}"
        + " WHERE RemoteIp = '127.0.0.41'");
    // Each UPDATE ages every registration of the address to ten minutes, so after three
    // registrations all are in the 5 to 60 minute window and the fourth is refused.
    assertEquals(503, status(assertThrows(ApiException.class, () -> register(7, "127.0.0.41"))));
  }

  @Test
  void listAndDeleteRegistrations() throws Exception {
    register(7, "127.0.0.51");
    long regId = (Long) value("SELECT Id FROM PluginReg WHERE RemoteIp = '127.0.0.51'");
    String account = (String) value("SELECT p.ExtAccountName FROM Pin p JOIN PluginReg r ON r.PinId = p.Id"
        + " WHERE r.Id = " + regId);
    // The list is a JSON object keyed by registration id; bob and a request without a session get
    // 403 for list and delete.
    JSONObject all = json("GET", "rest/v2/PluginRegistration", alice, null);
    assertEquals("nc-plugin", all.getJSONObject(String.valueOf(regId)).getString("pluginName"));
    assertEquals(7, all.getJSONObject(String.valueOf(regId)).getInt("pluginType"));
    String bob = TestServer.login("bob");
    assertEquals(403, http("GET", "rest/v2/PluginRegistration", bob, null).statusCode());
    assertEquals(403, http("DELETE", "rest/v2/PluginRegistration/" + regId, bob, null).statusCode());
    assertEquals(403, http("GET", "rest/v2/PluginRegistration", null, null).statusCode());

    // Deleting removes the registration with its PIN and user account; a second delete of the same
    // id gets 403.
    json("DELETE", "rest/v2/PluginRegistration/" + regId, alice, null);
    assertNull(value("SELECT Id FROM UserAccount WHERE UserName = '" + account + "'"));
    assertNull(value("SELECT Id FROM Pin WHERE ExtAccountName = '" + account + "'"));
    assertFalse(json("GET", "rest/v2/PluginRegistration", alice, null).has(String.valueOf(regId)));
    assertEquals(403, http("DELETE", "rest/v2/PluginRegistration/" + regId, alice, null).statusCode());
  }
}
