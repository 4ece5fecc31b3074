/*
 * Starts the test server once, logs in alice and bob, and calls the admin REST endpoints over HTTP
 * with their session cookies, checking status codes, JSON bodies and the database rows behind
 * them. Helpers send requests (http, json), run SQL directly on connections from RequestContext
 * (sql, value) and seed SecSign IDs with mobile devices (secSignId, deviceId). Each test seeds
 * rows under names of its own, such as dev-list or dev-del, so lookups by name find only its rows.
 * The last two tests call the services in process: they open a connection, begin a request,
 * register the connection, and close and release in finally.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin REST resources over HTTP (mobile devices, duplicate check, profile history, profile
 * configuration) and the user-group and user-id services.
 */
class AdminResourcesTest {

  /**
   * Session cookies from the logins in start, passed to every HTTP call; bob's calls show the
   * refusals.
   */
  static String alice;
  static String bob;

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
    alice = TestServer.login("alice");
    bob = TestServer.login("bob");
  }

  /** Sends the request with the session cookie (none for null) and the form body (none for null). */
  static HttpResponse<String> http(String method, String path, String cookie, String form) throws Exception {
    // The verb is passed as a string, so one builder serves GET, PUT, POST and DELETE. A null form
    // still needs a body publisher, hence noBody.
    java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest
        .newBuilder(URI.create("http://localhost:" + TestServer.port + "/" + path))
        .method(method, form == null ? BodyPublishers.noBody() : BodyPublishers.ofString(form));
    if (form != null) {
      // The form content type goes only with a body, so the server reads the body as form
      // parameters.
      b.header("Content-Type", "application/x-www-form-urlencoded");
    }
    if (cookie != null) {
      b.header("Cookie", cookie);
    }
    return TestServer.client.send(b.build(), BodyHandlers.ofString());
  }

  static JSONObject json(String method, String path, String cookie, String form) throws Exception {
    HttpResponse<String> r = http(method, path, cookie, form);
    // The body is the failure message, so a failing test shows the server's text before any
    // parsing is tried.
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  /** Runs the SQL statements and commits. */
  static void sql(String... statements) throws Exception {
    // The connection comes from RequestContext and is handed back in finally, even when a
    // statement throws partway through the list.
    Connection con = RequestContext.getInstance().openConnection();
    try (Statement st = con.createStatement()) {
      for (String s : statements) {
        st.executeUpdate(s);
      }
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  /** The first column of the first row of the query, null for none. */
  static Object value(String query) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
      // Only the first column of the first row is read. getObject returns the column's own type,
      // so ids and indexes come back as Long and Enabled as Boolean, which is why tests compare
      // with 2L or false.
      return rs.next() ? rs.getObject(1) : null;
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  /** Adds the SecSign ID of the user (null for none) with devices of the indexes; returns its id. */
  static long secSignId(String name, Long userId, int... deviceIndexes) throws Exception {
    // A null userId is concatenated as the text null, which makes SQL NULL: secSignId("dev-list",
    // null, 1, 2) inserts VALUES ('dev-list', null) and then two devices.
    sql("INSERT INTO SecSignID (Name, UserIdId) VALUES ('" + name + "', " + userId + ")");
    // The new row is found again by name, so the name must be unique; with duplicates, value
    // returns whichever row comes first.
    long id = (Long) value("SELECT Id FROM SecSignID WHERE Name = '" + name + "'");
    for (int index : deviceIndexes) {
      sql("INSERT INTO MobileDevice (SecSignIdId, DeviceIndex, Enabled) VALUES (" + id + ", " + index + ", TRUE)");
    }
    return id;
  }

  static long deviceId(long secSignId, int index) throws Exception {
    // The result is unboxed to long, so a missing device ends in a NullPointerException rather
    // than a null.
    return (Long) value("SELECT Id FROM MobileDevice WHERE SecSignIdId = " + secSignId + " AND DeviceIndex = " + index);
  }

  @Test
  void mobileDeviceTypesAndDevices() throws Exception {
    // The device types are compared as exact JSON text, so key order and spacing matter.
    assertEquals("{\"1\":\"iOS\",\"2\":\"Android\"}", http("GET", "rest/v1/SecSignId", alice, null).body());
    long id = secSignId("dev-list", null, 1, 2);
    JSONObject devices = json("GET", "rest/v1/SecSignId/dev-list", alice, null);
    assertEquals(2, devices.length());
    // The device list is keyed by the device's database id as a string, not by its index.
    JSONObject first = devices.getJSONObject(String.valueOf(deviceId(id, 1)));
    assertEquals(1, first.getInt("deviceIndex"));
    assertTrue(first.getBoolean("enabled"));
    assertEquals(2, json("GET", "rest/v1/SecSignId/dev-list/Count", alice, null).getInt("count"));
    // The same listing, asked for by bob, is refused with 403.
    assertEquals(403, http("GET", "rest/v1/SecSignId/dev-list", bob, null).statusCode());
  }

  @Test
  void blockAndUnblockDevice() throws Exception {
    long id = secSignId("dev-put", null, 1, 2);
    long device = deviceId(id, 1);
    // status=0 blocks the device and status=1 unblocks it; each change is checked in the table
    // right after the call.
    json("PUT", "rest/v1/SecSignId/dev-put/" + device + "?update=status&status=0", alice, null);
    assertEquals(false, value("SELECT Enabled FROM MobileDevice WHERE Id = " + device));
    json("PUT", "rest/v1/SecSignId/dev-put/" + device + "?update=status&status=1", alice, null);
    assertEquals(true, value("SELECT Enabled FROM MobileDevice WHERE Id = " + device));
    // Any update other than status is answered with 400.
    assertEquals(400, http("PUT", "rest/v1/SecSignId/dev-put/" + device + "?update=name", alice, null).statusCode());
  }

  @Test
  void blockWithOrgRightWaitsForApproval() throws Exception {
    long id = secSignId("dev-shadow", null, 1);
    long device = deviceId(id, 1);
    // With this org permission for org 1, a block is not applied at once; the finally deletes the
    // permission so the other tests see the direct path again.
    sql("INSERT INTO OrgPermission (OrgId, Permission) VALUES (1, 'welroren.secsignid.rest.v1.SecSignId.blockMobileDevices')");
    try {
      String path = "rest/v1/SecSignId/dev-shadow/" + device + "?update=status&status=0";
      json("PUT", path, alice, null);
      // The device is still enabled; the pending change sits in MobDeviceShadow with its action
      // type and the wanted Enabled value false.
      assertEquals(true, value("SELECT Enabled FROM MobileDevice WHERE Id = " + device));
      assertEquals("UPDATE_MOBILE_DEVICE", value("SELECT ActionType FROM MobDeviceShadow WHERE MobileDeviceId = " + device));
      assertEquals(false, value("SELECT Enabled FROM MobDeviceShadow WHERE MobileDeviceId = " + device));
      // Sending the same block again while the first is pending gives 409.
      assertEquals(409, http("PUT", path, alice, null).statusCode());
    } finally {
      sql("DELETE FROM OrgPermission WHERE OrgId = 1");
    }
  }

  @Test
  void deleteDevicesByIndexes() throws Exception {
    long id = secSignId("dev-del", null, 1, 2, 3);
    // The path takes a comma list of device indexes: of indexes 1, 2 and 3, it deletes 1 and 3,
    // leaving one device with index 2.
    json("DELETE", "rest/v1/SecSignId/dev-del/1,3", alice, null);
    assertEquals(1, value("SELECT COUNT(*) FROM MobileDevice WHERE SecSignIdId = " + id));
    assertEquals(2L, value("SELECT DeviceIndex FROM MobileDevice WHERE SecSignIdId = " + id));
    // Deleting index 1 again, now gone, is answered with 500.
    assertEquals(500, http("DELETE", "rest/v1/SecSignId/dev-del/1", alice, null).statusCode());
  }

  @Test
  void duplicateCheckConfiguration() throws Exception {
    JSONObject conf = json("GET", "rest/v1/DuplicateCheck", alice, null);
    assertFalse(conf.getBoolean("enabled"));
    // The configuration lists 15 items, each a profile field that can take part in the check.
    assertEquals(15, conf.getJSONObject("items").length());
    // Form keys map to JSON keys: enable-duplicate-check to enabled,
    // enable-duplicate-check-profile to profileupdate, ignore-null-values to ignorenullvalues, and
    // IdProfile.* to the items.
    json("PUT", "rest/v1/DuplicateCheck", alice, "enable-duplicate-check=true&enable-duplicate-check-profile=true"
        + "&ignore-null-values=true&IdProfile.firstName=true&IdProfile.lastName=true&IdProfile.city=false");
    conf = json("GET", "rest/v1/DuplicateCheck", alice, null);
    assertTrue(conf.getBoolean("enabled"));
    assertTrue(conf.getBoolean("profileupdate"));
    assertTrue(conf.getBoolean("ignorenullvalues"));
    JSONObject items = conf.getJSONObject("items");
    assertTrue(items.getBoolean("IdProfile.firstName") && items.getBoolean("IdProfile.lastName"));
    assertFalse(items.getBoolean("IdProfile.city"));
    // A PUT with only the enable flag turns the check off again, and bob's PUT is refused with
    // 403.
    json("PUT", "rest/v1/DuplicateCheck", alice, "enable-duplicate-check=false");
    assertFalse(json("GET", "rest/v1/DuplicateCheck", alice, null).getBoolean("enabled"));
    assertEquals(403, http("PUT", "rest/v1/DuplicateCheck", bob, "enable-duplicate-check=false").statusCode());
  }

  @Test
  void profileHistory() throws Exception {
    // alice-id belongs to user 1, bob-id to user 3 and carol-id to no user; the four history rows
    // give alice one, carol two and bob one.
    long aliceId = secSignId("alice-id", 1L);
    long carolId = secSignId("carol-id", null);
    long bobId = secSignId("bob-id", 3L);
    sql("INSERT INTO ProfileHistory (SecSignIdId, ProfileChangeType, DateChanged, Description) VALUES "
        + "(" + aliceId + ", 1, CURRENT_TIMESTAMP, 'alice mail'), (" + carolId + ", 1, CURRENT_TIMESTAMP, 'carol mail'), "
        + "(" + carolId + ", 2, CURRENT_TIMESTAMP, 'carol name'), (" + bobId + ", 1, CURRENT_TIMESTAMP, 'bob mail')");
    // With no name in the path, the answer is the history of the session user's own ID.
    JSONObject own = json("GET", "rest/v2/ProfileHistory", alice, null);
    assertEquals("alice-id", own.getString("profilehistoryuser"));
    assertEquals("alice mail", own.getJSONArray("history").getJSONObject(0).getString("description"));
    assertEquals(2, json("GET", "rest/v2/ProfileHistory/carol-id", alice, null).getJSONArray("history").length());
    // profileChangeType=2 narrows carol's two rows to the single name change.
    JSONObject filtered = json("GET", "rest/v2/ProfileHistory/carol-id?profileChangeType=2", alice, null);
    assertEquals(1, filtered.getJSONArray("history").length());
    assertEquals("carol name", filtered.getJSONArray("history").getJSONObject(0).getString("description"));
    // Without the right, the named ID is not read: bob gets his own history.
    assertEquals("bob-id", json("GET", "rest/v2/ProfileHistory/carol-id", bob, null).getString("profilehistoryuser"));
    // DELETE is not an allowed method here, so the answer is 405.
    assertEquals(405, http("DELETE", "rest/v2/ProfileHistory", alice, null).statusCode());
  }

  @Test
  void userProfileConfiguration() throws Exception {
    JSONObject conf = json("GET", "rest/v1/UserProfileConfiguration", alice, null);
    assertTrue(conf.getBoolean("firstName"));
    assertEquals(1, conf.getInt("indexFirstName"));
    // The answer keeps orgId 1 although the form sent 7, ignores the unknown key, and leaves title
    // true because the form did not mention it.
    JSONObject saved = json("POST", "rest/v1/UserProfileConfiguration", alice,
        "firstName=false&indexFirstName=2&indexLastName=1&orgId=7&unknown=true");
    assertFalse(saved.getBoolean("firstName"));
    assertTrue(saved.getBoolean("title"));
    assertEquals(1, saved.getInt("orgId"));
    conf = json("GET", "rest/v1/UserProfileConfiguration", alice, null);
    assertFalse(conf.getBoolean("firstName"));
    assertEquals(2, conf.getInt("indexFirstName"));
    // The WorkflowConf row for org 1 shows up in bob's answer as the string "true", next to the
    // firstName false that alice saved above.
    sql("INSERT INTO WorkflowConf (OrgId, Name, Value) VALUES (1, 'signatureportal.enabled', 'true')");
    JSONObject merged = json("GET", "rest/v1/UserProfileConfiguration/3", bob, null);
    assertFalse(merged.getBoolean("firstName"));
    assertEquals("true", merged.getString("signatureportal.enabled"));
    // The same read for 1 is refused to bob with 403, and PUT is not allowed at all (405).
    assertEquals(403, http("GET", "rest/v1/UserProfileConfiguration/1", bob, null).statusCode());
    assertEquals(405, http("PUT", "rest/v1/UserProfileConfiguration", alice, "firstName=true").statusCode());
  }

  @Test
  void userGroupsOfTheSessionsOrg() throws Exception {
    // One group in org 1 and one in org 2; the service run below finds the first and returns null
    // for the second.
    sql("INSERT INTO UserGroup (OrgId, Name) VALUES (1, 'Signers'), (2, 'Others')");
    long signers = (Long) value("SELECT Id FROM UserGroup WHERE Name = 'Signers'");
    long others = (Long) value("SELECT Id FROM UserGroup WHERE Name = 'Others'");
    RequestContext ctx = RequestContext.getInstance();
    Connection con = ctx.openConnection();
    try {
      // The request is begun before registering, and the connection is registered so the service
      // runs on it.
      ctx.beginRequest();
      ctx.register(Connection.class, con);
      ctx.register(ServiceFactory.class, new ServiceFactory("t", 1, "alice", 1, 1, null, Set.of(), true));
      UserGroupService groups = ctx.getService(UserGroupService.class);
      assertEquals("Signers", groups.getUserGroup(signers).getName());
      // Two lookups of the same id give the same object, so the group is held for the rest of the
      // request.
      assertSame(groups.getUserGroup(signers), groups.getUserGroup(signers));
      assertNull(groups.getUserGroup(others));
    } finally {
      // Runs even after a failed assertion, so the connection is returned and the context
      // released.
      ctx.closeConnection(con);
      RequestContext.release();
    }
  }

  @Test
  void userIdLookups() throws Exception {
    // User 401 is added in org 1 and given a full name, so the service can be checked for name,
    // full name and org.
    TestServer.addUser(401, "dave", 1);
    sql("UPDATE UserAccount SET FullName = 'Dave Doe' WHERE Id = 401");
    RequestContext ctx = RequestContext.getInstance();
    Connection con = ctx.openConnection();
    try {
      ctx.beginRequest();
      ctx.register(Connection.class, con);
      UserIdService users = ctx.getUserIdService();
      assertEquals("dave", users.getUserName(401L));
      assertEquals("Dave Doe", users.getUserFullName(401L));
      assertEquals(1L, users.getUserId(401L).getOrgId());
      // The two-argument getUserId gives null for an unknown id, while getUserName throws an
      // ApiException with code 404.
      assertNull(users.getUserId(999L, false));
      assertEquals(404, assertThrows(ApiException.class, () -> users.getUserName(999L)).getErrorCode());
    } finally {
      ctx.closeConnection(con);
      RequestContext.release();
    }
  }
}
