/*
 * Drives the external signer's wizard end to end against a running TestServer. start prepares an
 * organisation setting and the starting user once. signer writes a portfolio, its step, an
 * external signer and the step's action options straight into the database and returns the public
 * secret. get and cookie send HTML requests and carry the session cookie from one request to the
 * next. Each test builds its own portfolio through signer, so tests share no rows beyond what
 * start inserts.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.AdminResourcesTest.sql;
import static welroren.secsignerext.AdminResourcesTest.value;
import static welroren.secsignerext.PortalResourcesTest.insert;

import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The external signer's wizard (rest/signatureportal/v1/ui/SignaturePublic) over HTTP, for a
 * portfolio step with an external signer, reached through the signer's links.
 */
class SignaturePublicPortalTest {

  /**
   * Relative path of the wizard; get prefixes it with the local server address, and subtask pages
   * append "<Subtask>/ExternSecret/<secret>" to it.
   */
  static final String BASE = "rest/signatureportal/v1/ui/SignaturePublic/";

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
    // The settings row serves as a marker: the user 7201 and its id type are inserted only when
    // the row is absent, so running start again against the same database adds no duplicate rows.
    if (value("SELECT Value FROM WorkflowConf WHERE OrgId = 1 AND Name = 'showexterninfopage'") == null) {
      sql("INSERT INTO WorkflowConf (OrgId, Name, Value) VALUES (1, 'showexterninfopage', 'true')");
      TestServer.addUser(7201, "starter", 1);
      sql("UPDATE UserAccount SET UserIdTypeId = 1 WHERE Id = 7201");
    }
  }

  /** A portfolio (started by the user "starter") whose step has an external signer with the options {access, action}; its secret. */
  static String signer(int status, long[]... options) throws Exception {
    // Status is stored unchanged; the tests use 2 for a portfolio whose wizard opens and 3 for one
    // whose first load is redirected to Done.
    long pf = insert("INSERT INTO WorkflPortfolio (orgId, statusId, startedBy, name) VALUES (1, " + status
        + ", 7201, 'Offer')");
    long step = insert("INSERT INTO WorkflPfStep (workflPortfolioId, note) VALUES (" + pf + ", 'Sign the offer')");
    // The stored secret is "abc" followed by the step id, so each signer gets a distinct secret
    // without any generator.
    long signer = insert("INSERT INTO WflPfStepSigner (workflPfStepId, workflPortfolioId, policy, email, firstName,"
        + " lastName, mobilePhoneNr, extSignerSecret) VALUES (" + step + ", " + pf + ", 3, 'ext@example.org', 'Eve',"
        + " 'Extern', '+49 170 1234567', 'abc" + step + "')");
    // Each option is a pair {accessTypeId, actionTypeId}; passing no pairs leaves the step without
    // options.
    for (long[] option : options) {
      sql("INSERT INTO WflActionOption (workflPfStepId, accessTypeId, actionTypeId) VALUES (" + step + ", "
          + option[0] + ", " + option[1] + ")");
    }
    // The returned form is signerId-abcStepId: signer 5 on step 9 gives "5-abc9". Tests read the
    // signer id from before '-' and the step id from after "abc".
    return signer + "-abc" + step;
  }

  static HttpResponse<String> get(String url, String cookie) throws Exception {
    // Absolute URLs, such as those built by SignaturePublicPortal, are used as given; relative
    // ones are resolved against the test server's port.
    java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url
        : "http://localhost:" + TestServer.port + "/" + url)).header("Accept", "text/html");
    // A null cookie sends the request without a session, like a first visit through the link.
    if (cookie != null) {
      b.header("Cookie", cookie);
    }
    return TestServer.client.send(b.build(), BodyHandlers.ofString());
  }

  static String cookie(HttpResponse<String> r) {
    // Keeps only the name=value part before the first ';', dropping the cookie attributes, so the
    // result can be sent back as a Cookie header; throws if the response set no cookie.
    return r.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
  }

  /**
   * Job: the signer's public link opens the wizard at its first subtask (Info) with the session
   * cookie; the link to the Sign subtask, and the session moving on to it; the session may preview.
   */
  @Test
  void opensWizardAndMovesThroughSubtasks() throws Exception {
    String secret = signer(2, new long[] {1, 1});
    HttpResponse<String> first = get(SignaturePublicPortal.buildPublicUrl(1L, secret, null), null);
    assertEquals(200, first.statusCode(), first.body());
    assertTrue(first.body().contains("id=\"info\"") && first.body().contains("Sign the offer"), first.body());
    assertTrue(first.body().contains("data-subtask=\"Info\"") && first.body().contains("data-subtask=\"Sign\"")
        && first.body().contains("data-subtask=\"Done\""), first.body());
    // This cookie carries the session that the Sign page and the preview below rely on.
    String session = cookie(first);

    HttpResponse<String> sign = get(BASE + "Sign/ExternSecret/" + secret, session);
    assertTrue(sign.body().contains("id=\"signature\"") && sign.body().contains("data-current=\"Sign\""), sign.body());
    String link = SignaturePublicPortal.buildPublicUrlWithSecret(1L, secret, "Done");
    assertTrue(link.endsWith("/" + BASE + "Done/ExternSecret/" + secret), link);
    // Sent with no cookie: the link built with the secret opens the Done page by itself.
    assertTrue(get(link, null).body().contains("id=\"status\""));
    assertEquals(200, PortalResourcesTest.bytes("rest/signatureportal/v1/SPPreview", session).statusCode());
    // an option with an action only (no access type) does not break the page
    long step = Long.parseLong(secret.substring(secret.indexOf("abc") + 3));
    // The step id comes from the secret's "abc" suffix, so "5-abc9" gives 9.
    sql("INSERT INTO WflActionOption (workflPfStepId, accessTypeId, actionTypeId) VALUES (" + step + ", NULL, 1)");
    assertEquals(200, get(BASE + secret, session).statusCode());
  }

  /** Job: with several access types the signer chooses one, with several actions one action; then Sign. */
  @Test
  void choosesAlternativeAccessAndAction() throws Exception {
    String secret = signer(2, new long[] {1, 1}, new long[] {3, 1});
    // Loading the wizard first creates the session cookie that the subtask pages below need.
    String session = cookie(get(BASE + secret, null));
    HttpResponse<String> page = get(BASE + "AlternativeAccessOptions/ExternSecret/" + secret, session);
    assertTrue(page.body().contains("id=\"alternative-access\"") && page.body().contains("e-mail OTP"), page.body());
    // Choosing access type 3 is answered with a 303 redirect to the Sign subtask instead of a
    // page.
    HttpResponse<String> chosen = get(BASE + secret + "?selectalternativeaccess=3", session);
    assertEquals(303, chosen.statusCode());
    assertTrue(chosen.headers().firstValue("Location").orElseThrow().endsWith(BASE + "Sign/ExternSecret/" + secret));
    long step = Long.parseLong(secret.substring(secret.indexOf("abc") + 3));
    // value reads one accessTypeId of the step's options, and the test expects the chosen 3 there.
    assertEquals(3L, value("SELECT accessTypeId FROM WflActionOption WHERE workflPfStepId = " + step));
    page = get(BASE + "OtpAccess/ExternSecret/" + secret, session);
    // The number '+49 170 1234567' stored by signer appears masked: the country prefix and the
    // last three digits stay visible.
    assertTrue(page.body().contains("id=\"otpaccess\"") && page.body().contains("+49 *****567"), page.body());

    // A second action type under access 3 gives the step more than one action, which brings up the
    // AlternativeActions subtask.
    sql("INSERT INTO WflActionOption (workflPfStepId, accessTypeId, actionTypeId) VALUES (" + step + ", 3, 2)");
    page = get(BASE + "AlternativeActions/ExternSecret/" + secret, session);
    assertTrue(page.body().contains("id=\"alternative-actions\""), page.body());
    Object option = value("SELECT wflActionOptionId FROM WflActionOption WHERE workflPfStepId = " + step
        + " AND actionTypeId = 2");
    // The selection parameter is "actionType,optionId", here 2 followed by the option row found
    // above.
    assertEquals(303, get(BASE + secret + "?selectalternativeactionsig=2," + option, session).statusCode());
    assertEquals(2L, value("SELECT actionTypeId FROM WflActionOption WHERE workflPfStepId = " + step));
    // Once an action is chosen, the wizard no longer offers the AlternativeActions subtask.
    assertFalse(get(BASE + secret, session).body().contains("AlternativeActions"));
  }

  /** Job: an unknown secret, and the link of a session whose secret was renewed, give the error page. */
  @Test
  void badOrRenewedSecretShowsErrorPage() throws Exception {
    String secret = signer(2, new long[] {1, 1});
    // The appended character makes the secret match no signer, which gives 404 and not 403.
    HttpResponse<String> bad = get(BASE + secret + "x", null);
    assertEquals(404, bad.statusCode());
    assertTrue(bad.body().contains("id=\"error\""), bad.body());
    String session = cookie(get(BASE + secret, null));
    // The stored secret is replaced, so the old link no longer matches even though the session
    // cookie was issued for it. The signer id is the part of the returned secret before '-'.
    sql("UPDATE WflPfStepSigner SET extSignerSecret = 'renewed' WHERE wflPfStepSignerId = "
        + secret.substring(0, secret.indexOf('-')));
    HttpResponse<String> expired = get(BASE + secret, session);
    assertEquals(403, expired.statusCode());
    assertTrue(expired.body().contains("id=\"error\""), expired.body());
  }

  /** A finished portfolio sends the first load to the Done page, which shows the process status. */
  @Test
  void finishedPortfolioGoesToDone() throws Exception {
    String secret = signer(3, new long[] {1, 1});
    HttpResponse<String> first = get(BASE + secret, null);
    assertEquals(303, first.statusCode());
    String done = first.headers().firstValue("Location").orElseThrow();
    assertTrue(done.endsWith(BASE + "Done/ExternSecret/" + secret), done);
    // The Location is followed as given, with the cookie set by that redirect.
    assertTrue(get(done, cookie(first)).body().contains("id=\"process-status\""));
  }
}
