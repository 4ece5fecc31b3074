package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.AdminResourcesTest.sql;
import static welroren.secsignerext.AdminResourcesTest.value;
import static welroren.secsignerext.WorkflowTemplateTest.send;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workflow pages reached by their page names (WorkflowPortfolio, WorkflowPreset,
 * PortfolioTemplate), as alice (all rights) and bob (none).
 */
class WorkflowPageTest {

  static String alice;
  static String bob;
  static long template;

  @BeforeAll
  static void start() throws Exception {
    WorkflowTemplateTest.start();
    alice = WorkflowTemplateTest.alice;
    bob = WorkflowTemplateTest.bob;
    template = WorkflowTemplateTest.create("Page " + System.nanoTime(), "");
  }

  static String html(String path, String cookie) throws Exception {
    HttpResponse<String> r = send("GET", path, null, cookie, "text/html");
    assertEquals(200, r.statusCode(), r.body());
    return r.body();
  }

  static JSONObject json(String path, String cookie) throws Exception {
    HttpResponse<String> r = send("GET", path, null, cookie, "application/json");
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  static int status(String path, String cookie) throws Exception {
    return send("GET", path, null, cookie, "application/json").statusCode();
  }

  /** Adds a portfolio of organisation 1 created by alice with the status and refusal info; its id. */
  static long portfolio(int status, String refuseInfo, Long stepId) throws Exception {
    String name = "Page " + System.nanoTime();
    sql("INSERT INTO WorkflPortfolio (statusId, workflowId, name, orgId, createdBy, refuseInfo, workflPfStepId)"
        + " VALUES (" + status + ", " + template + ", '" + name + "', 1, 1, "
        + (refuseInfo == null ? "NULL" : "'" + refuseInfo + "'") + ", " + stepId + ")");
    return (Long) value("SELECT workflPortfolioId FROM WorkflPortfolio WHERE name = '" + name + "'");
  }

  /** Job: the start page of a template, with its permission checks. */
  @Test
  void showsTemplateStartPage() throws Exception {
    String page = html("WorkflowPortfolio?Template=" + template, alice);
    assertTrue(page.contains("id=\"start-mode\""), page);
    assertFalse(page.contains("id=\"edit-mode\"") || page.contains("id=\"resubmission-mode\""), page);
    assertTrue(page.contains("data-tid=\"" + template + "\""), page);
    assertEquals(403, status("WorkflowPortfolio/tid/" + template, bob));
    assertEquals(409, status("WorkflowPortfolio/tid/" + template + "?Template=" + (template + 1), alice));
  }

  /** Job: the page of a started portfolio in edit mode; a user without rights may open it only as a manager. */
  @Test
  void showsPortfolioPage() throws Exception {
    long pid = portfolio(2, null, null);
    String page = html("WorkflowPortfolio/pid/" + pid + "?Edit", alice);
    assertTrue(page.contains("id=\"edit-mode\"") && !page.contains("id=\"start-mode\""), page);
    assertEquals(String.valueOf(template), json("WorkflowPortfolio?Portfolio=" + pid, alice).getString("wfid"));
    assertEquals(409, status("WorkflowPortfolio/pid/" + pid + "?Workflow=" + (template + 1), alice));
    assertEquals(403, status("WorkflowPortfolio/pid/" + pid, bob));
    TestServer.addUser(7031, "pagemanager", 1);
    sql("INSERT INTO WorkflPfManager (workflPortfolioId, userId) VALUES (" + pid + ", 7031)");
    assertTrue(json("WorkflowPortfolio/pid/" + pid, TestServer.login("pagemanager")).getBoolean("portfoliostarted"));
  }

  /**
   * Job: a refused portfolio (45) is resubmitted: a copy with its documents, the step completed with
   * action 46, the refused document's data on the page; the copy's page shows it again.
   */
  @Test
  void resubmitsRefusedPortfolio() throws Exception {
    sql("INSERT INTO WorkflPfStep (note, completed) VALUES ('resubmission', FALSE)");
    long step = (Long) value("SELECT workflPfStepId FROM WorkflPfStep WHERE note = 'resubmission'");
    long pid = portfolio(45, "DOC#|2#|Wrong date", step);
    sql("INSERT INTO WflPfStepSigner (workflPfStepId, workflPortfolioId, userId, signerOrder) VALUES (" + step + ", "
        + pid + ", 1, 1)");
    sql("INSERT INTO WorkflDocument (workflPortfolioId, title) VALUES (" + pid + ", 'Offer')");
    long doc = (Long) value("SELECT workflDocumentId FROM WorkflDocument WHERE workflPortfolioId = " + pid);
    sql("UPDATE WorkflPortfolio SET refuseInfo = '" + doc + "#|2#|Wrong date' WHERE workflPortfolioId = " + pid);

    JSONObject data = json("WorkflowPortfolio/pid/" + pid, alice);
    long copy = data.getLong("pid");
    assertEquals(pid, data.getLong("oldpid"));
    assertEquals("Offer", data.getString("refdocname"));
    assertEquals("2", data.getString("refpage"));
    assertEquals("Wrong date", data.getString("refreason"));
    assertTrue(data.getBoolean("markedforresubmission"));
    assertEquals(46, value("SELECT statusId FROM WorkflPortfolio WHERE workflPortfolioId = " + pid));
    assertEquals(Boolean.TRUE, value("SELECT completed FROM WorkflPfStep WHERE workflPfStepId = " + step));
    assertEquals(1L, value("SELECT userId FROM WorkflowHistory WHERE actionId = 46 AND portfolioId = " + pid));
    assertEquals(pid, value("SELECT oldPortfolioId FROM WorkflPortfolio WHERE workflPortfolioId = " + copy));
    assertEquals("Offer", value("SELECT title FROM WorkflDocument WHERE workflPortfolioId = " + copy));
    // the refusal details of the copy find what it resubmits
    assertEquals(pid, value("SELECT resubmissionId FROM WorkflPortfolio WHERE workflPortfolioId = " + copy));
    assertEquals(doc + "#|2#|Wrong date", value("SELECT refuseInfo FROM WorkflPfRefuse WHERE newPortfolioId = " + copy));

    String page = html("WorkflowPortfolio/pid/" + copy, alice);
    assertTrue(page.contains("id=\"resubmission-mode\"") && page.contains("Wrong date"), page);
    assertFalse(page.contains("id=\"edit-mode\"") || page.contains("id=\"start-mode\""), page);
  }

  /** A resubmission copy whose refusal info has no reason shows the portfolio ids only. */
  @Test
  void resubmissionInfoNeedsThreeParts() throws Exception {
    long old = portfolio(46, null, null);
    long copy = portfolio(1, "7#|2", null);
    sql("UPDATE WorkflPortfolio SET oldPortfolioId = " + old + " WHERE workflPortfolioId = " + copy);
    JSONObject data = json("WorkflowPortfolio/pid/" + copy, alice);
    assertEquals(old, data.getLong("oldpid"));
    assertFalse(data.has("refreason"));
    assertTrue(data.getBoolean("editmode"));
  }

  /** Job: the preset page is always in start mode, with the preset's id. */
  @Test
  void showsPresetPage() throws Exception {
    long pid = portfolio(2, null, null);
    String page = html("WorkflowPreset/" + template + "?Portfolio=" + pid, alice);
    assertTrue(page.contains("id=\"start-mode\"") && page.contains("data-preset=\"" + template + "\""), page);
    assertEquals(403, status("WorkflowPreset/" + template, bob));
  }

  /** Job: the page of a template, and of a new one. */
  @Test
  void showsPortfolioTemplatePage() throws Exception {
    String page = html("PortfolioTemplate/" + template, alice);
    assertTrue(page.contains("Workflow template Page ") && !page.contains("New workflow template"), page);
    assertTrue(html("PortfolioTemplate", alice).contains("New workflow template"));
    assertEquals(403, status("PortfolioTemplate", bob));
  }
}
