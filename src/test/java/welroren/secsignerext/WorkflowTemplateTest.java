/*
 * Drives the workflow template REST resource end to end through a running TestServer, sending JSON
 * with the JDK HTTP client and each user's login cookie. start logs in alice and bob once and
 * seeds the organisation-1 settings that the tests read. send, json and create build on one
 * another, so every test creates its own templates as alice through create and checks them either
 * with further requests or directly in the database with the sql and value helpers. The tests
 * share the server's database, so each uses its own template names and looks only at the ids it
 * created.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.AdminResourcesTest.sql;
import static welroren.secsignerext.AdminResourcesTest.value;

import java.net.URI;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workflow template resource (rest/signatureportal/v1/SPTemplate) over HTTP, as alice (all
 * rights) and bob (none).
 */
class WorkflowTemplateTest {

  /**
   * Path relative to the server root; a template id, id list, name search or context search is
   * appended after a slash.
   */
  static final String BASE = "rest/signatureportal/v1/SPTemplate";
  /**
   * Cookie values returned by TestServer.login, which send passes unchanged as the Cookie header.
   */
  static String alice;
  static String bob;

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
    // Turned on before any request so that a template given a mailinboxaddress gets an EmailInbox
    // row, which createsTemplateWithMembers checks.
    TestServer.properties.setProperty("workflow.emailinbox.enabled", "true");
    alice = TestServer.login("alice");
    bob = TestServer.login("bob");
    // The seed rows go in only when the unique-names setting is missing, so a database that
    // already holds them doesn't get a second Sales context; refusesDuplicateName depends on the
    // setting and findsTemplates on the Sales context.
    if (value("SELECT Value FROM WorkflowConf WHERE OrgId = 1 AND Name = 'uniqueWorkflowNames'") == null) {
      sql("INSERT INTO WorkflowConf (OrgId, Name, Value) VALUES (1, 'uniqueWorkflowNames', 'true')",
          "INSERT INTO WorkflowContext (orgId, name) VALUES (1, 'Sales')");
    }
  }

  /** Sends the request as the user, with a JSON body when one is given, asking for the accept type. */
  static HttpResponse<String> send(String method, String path, String json, String cookie, String accept)
      throws Exception {
    // The URI is the server's port plus path, so path must not start with a slash; Content-Type is
    // JSON on every request, even a GET or DELETE that sends noBody.
    return TestServer.client.send(java.net.http.HttpRequest
        .newBuilder(URI.create("http://localhost:" + TestServer.port + "/" + path))
        .method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json))
        .header("Content-Type", "application/json").header("Cookie", cookie).header("Accept", accept).build(),
        BodyHandlers.ofString());
  }

  /**
   * Fails the test on any status but 200, with the body as the message so a refusal's text shows;
   * tests that expect 400, 403 or 404 call send directly.
   */
  static JSONObject json(String method, String path, String body, String cookie) throws Exception {
    HttpResponse<String> r = send(method, path, body, cookie, "application/json");
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  /** Creates a template as alice with the JSON members given after the name; its id. */
  static long create(String name, String members) throws Exception {
    // members is spliced in right after the name, so it must be empty or start with a comma, and
    // the name goes in unescaped; create("Lease", "") posts {"shortname": "Lease"}.
    return json("POST", BASE, "{\"shortname\": \"" + name + "\"" + members + "}", alice).getLong("workflowid");
  }

  /** Job: a template is created with its members and read back with them. */
  @Test
  void createsTemplateWithMembers() throws Exception {
    // Adds a document template with no workflow and takes the highest such id, which is the row
    // just added, to link through docids.
    sql("INSERT INTO WorkflDocTmplt (workflowId) VALUES (NULL)");
    long doc = (Long) value("SELECT MAX(workflDocTmpltId) FROM WorkflDocTmplt WHERE workflowId IS NULL");
    // Step "Sign" points at the first entry of forms through formindex 0; step "Approve" has no
    // form.
    long id = create("Contract", ", \"mailinboxaddress\": \"contract@example.org\", \"docids\": [" + doc + "],"
        + " \"templateeditors\": [{\"name\": \"bob\", \"user_type\": \"user\"}],"
        + " \"templateusers_groups\": [\"Sales\"], \"portfoliomanagers\": [{\"userid\": 3}],"
        + " \"portfolioobservers\": [{\"usergroupid\": 5}], \"closures\": [{\"emailaddress\": \"c@example.org\"}],"
        + " \"forms\": [{\"name\": \"Order\", \"definition\": \"{}\"}],"
        + " \"steps\": [{\"name\": \"Sign\", \"formindex\": 0}, {\"name\": \"Approve\"}]");
    JSONObject t = json("GET", BASE + "/" + id, null, alice);
    assertEquals("Contract", t.getString("shortname"));
    assertEquals("[" + doc + "]", t.getJSONArray("docids").toString());
    assertEquals("bob", t.getJSONArray("templateeditors").getJSONObject(0).getString("name"));
    // The group given under templateusers_groups comes back in templateusers as an entry whose
    // user_type is group.
    assertEquals("group", t.getJSONArray("templateusers").getJSONObject(0).getString("user_type"));
    assertEquals(3, t.getJSONArray("portfoliomanagers").getJSONObject(0).getInt("userid"));
    assertEquals(5, t.getJSONArray("portfolioobservers").getJSONObject(0).getInt("usergroupid"));
    assertEquals("c@example.org", t.getJSONArray("closures").getJSONObject(0).getString("emailaddress"));
    assertEquals("Approve", t.getJSONArray("steps").getJSONObject(1).getString("name"));
    // The form index is stored as the id of the Form row created for "Order".
    assertEquals(value("SELECT formId FROM Form WHERE name = 'Order'"),
        t.getJSONArray("steps").getJSONObject(0).getLong("formid"));
    assertEquals(value("SELECT emailInboxId FROM EmailInbox WHERE address = 'contract@example.org'"),
        t.getLong("emailinboxid"));
    // A second template with the same inbox address is linked to the first one's EmailInbox row
    // instead of a new one.
    long again = create("Contract copy", ", \"mailinboxaddress\": \"contract@example.org\"");
    assertEquals(t.getLong("emailinboxid"), json("GET", BASE + "/" + again, null, alice).getLong("emailinboxid"));
  }

  /** Job: the list, the searches by name and context, and the creators, editors and users. */
  @Test
  void findsTemplates() throws Exception {
    long sales = (Long) value("SELECT workflowContextId FROM WorkflowContext WHERE name = 'Sales'");
    long id = create("Invoice", ", \"workflowcontextid\": " + sales
        + ", \"templateeditors_users\": [\"bob\"], \"templateusers_users\": [\"carol\"]");
    long other = create("Order form", "");
    assertTrue(json("GET", BASE, null, alice).has(String.valueOf(other)));
    // "VOIC" finds "Invoice", so the name search matches part of a name regardless of case; the
    // answer is an object keyed by template id, and no other template made by these tests matches.
    JSONObject byName = json("GET", BASE + "/Name/VOIC", null, alice);
    assertEquals("[" + id + "]", byName.keySet().toString());
    assertEquals("[" + id + "]", json("GET", BASE + "/Context/Sales", null, alice).keySet().toString());
    // The search without a context name doesn't list a template that has a context.
    assertFalse(json("GET", BASE + "/Context", null, alice).has(String.valueOf(id)));
    // An unknown context name answers 404, not an empty object.
    assertEquals(404, send("GET", BASE + "/Context/Nowhere", null, alice, "application/json").statusCode());
    // The answer is keyed by user name: alice as the creating user, bob from
    // templateeditors_users, carol from templateusers_users.
    JSONObject roles = json("GET", BASE + "/Creator+Editor+User/" + id, null, alice);
    assertEquals("creator", roles.getJSONObject("alice").getString("role"));
    assertEquals("editor", roles.getJSONObject("bob").getString("role"));
    assertEquals("user", roles.getJSONObject("carol").getString("role"));
    // "Owner" is not one of the role words the path accepts, so the request is refused with 400.
    assertEquals(400, send("GET", BASE + "/Owner/" + id, null, alice, "application/json").statusCode());
  }

  /** Job: a second template of the same name is refused while names must be unique. */
  @Test
  void refusesDuplicateName() throws Exception {
    create("Lease", "");
    HttpResponse<String> r = send("POST", BASE, "{\"shortname\": \"Lease\"}", alice, "application/json");
    assertEquals(400, r.statusCode(), r.body());
    // The count shows that the refused request added no row.
    assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM Workflow WHERE shortName = 'Lease'")).longValue());
  }

  /** Job: an update answers the state before it and replaces the members; reorder; delete. */
  @Test
  void updatesReordersAndDeletes() throws Exception {
    long id = create("Draft", ", \"templateeditors_users\": [\"bob\"]");
    long second = create("Second", "");
    // The update answers the template as it was before, so the old name "Draft" comes back
    // although the new one is "Final".
    assertEquals("Draft", json("POST", BASE + "/" + id, "{\"shortname\": \"Final\"}", alice).getString("shortname"));
    JSONObject t = json("GET", BASE + "/" + id, null, alice);
    assertEquals("Final", t.getString("shortname"));
    // The update body lists no editors, so bob, given at creation, is gone: members are replaced,
    // not merged.
    assertTrue(t.getJSONArray("templateeditors").isEmpty());
    // An order array posted to the base path sets each listed template's wrkflContextIndex to its
    // position, counting from 0.
    json("POST", BASE, "{\"order\": [" + second + ", " + id + "]}", alice);
    assertEquals(0L, value("SELECT wrkflContextIndex FROM Workflow WHERE workflowId = " + second));
    assertEquals(1L, value("SELECT wrkflContextIndex FROM Workflow WHERE workflowId = " + id));
    // Several ids go in one DELETE, separated by commas.
    json("DELETE", BASE + "/" + id + "," + second, null, alice);
    // Deletion only marks the row; it stays in the table, yet the name search and the list below
    // leave it out.
    assertEquals(Boolean.TRUE, value("SELECT deleted FROM Workflow WHERE workflowId = " + id));
    assertFalse(json("GET", BASE + "/Name/FIN", null, alice).has(String.valueOf(id)));
    assertFalse(json("GET", BASE, null, alice).has(String.valueOf(second)));
  }

  /**
   * Rights: bob, without rights, may not list, create or delete; as a user of a template he may
   * see its details, but not change it.
   */
  @Test
  void checksRights() throws Exception {
    long id = create("Shared", ", \"templateusers_users\": [\"bob\"]");
    long hidden = create("Hidden", "");
    assertEquals(403, send("GET", BASE, null, bob, "application/json").statusCode());
    assertEquals(403, send("POST", BASE, "{\"shortname\": \"Bob's\"}", bob, "application/json").statusCode());
    // bob may read this template because templateusers_users names him.
    assertEquals("Shared", json("GET", BASE + "/" + id, null, bob).getString("shortname"));
    assertEquals(403, send("GET", BASE + "/" + hidden, null, bob, "application/json").statusCode());
    assertEquals(403, send("DELETE", BASE + "/" + id, null, bob, "application/json").statusCode());
    // The refused delete left the row unmarked.
    assertEquals(Boolean.FALSE, value("SELECT deleted FROM Workflow WHERE workflowId = " + id));
  }
}
