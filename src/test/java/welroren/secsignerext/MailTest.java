/*
 * Starts the shared test server, points its SMTP settings at an in-memory GreenMail server on a
 * free port, and seeds the database with two fonts, a theme variable, one e-mail group with its
 * texts, patterns of types 901 to 904 in several languages and two identities. The tests drive
 * mail building and sending directly through EmailSender, EmailCssService and
 * EmailValidationTicketManager. For the confirmation link, they go over HTTP to the running
 * server. What arrived is read from GreenMail's received messages. Mailboxes are emptied before
 * each test while the GreenMail server lives for the whole class, so message counts cover only the
 * current test.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.mobile.bo.SecSignID;

/**
 * Mail built from the patterns of the database and sent over SMTP to a GreenMail server; the
 * address confirmation link opened on the running server.
 */
class MailTest {

  /**
   * withPerMethodLifecycle(false) keeps one GreenMail server for the whole class, so the port
   * written into the mail properties in start() stays valid for every test; the purge in
   * clearMailboxes takes the place of a restart.
   */
  @RegisterExtension
  static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
      .withPerMethodLifecycle(false);

  /**
   * Shared context, set in start() once the server is up; exec and every test open and close their
   * connections through it.
   */
  static RequestContext ctx;
  /**
   * Identities with fixed ids 901 and 902 in organisation 1; start() gives anna a profile in de
   * and ben one in en, and that language decides which pattern each receives.
   */
  static final SecSignID anna = new SecSignID(901L, 1L, "anna");
  static final SecSignID ben = new SecSignID(902L, 1L, "ben");

  @BeforeAll
  static void start() throws Exception {
    // The server is started before its properties are changed and before
    // RequestContext.getInstance() is used.
    TestServer.start();
    // Mail goes to the GreenMail SMTP listener on loopback; its port is dynamic, so it is read
    // from the extension rather than fixed.
    TestServer.properties.setProperty("mail.smtp.host", "127.0.0.1");
    TestServer.properties.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    ctx = RequestContext.getInstance();
    // Two fonts for organisation 1: the first is italic and is the group's font below (FontId
    // 901); the second has no style, and the theme CSS test expects it without a font-style
    // declaration.
    exec("INSERT INTO OrgThemeFont (Id, OrgId, Name, Style, FileData) VALUES (901, 1, 'TestSans', 'italic', ?)",
        "wOF2-font".getBytes(StandardCharsets.US_ASCII));
    exec("INSERT INTO OrgThemeFont (Id, OrgId, Name, Style, FileData) VALUES (902, 1, 'TestSerif', NULL, ?)",
        "OTTO-font".getBytes(StandardCharsets.US_ASCII));
    // A theme variable that the group CSS test expects appended after the group's own :root
    // variables.
    exec("INSERT INTO OrgThemeVariable (OrgId, Name, VariableValue) VALUES (1, '--border-radius', '8px')");
    // The e-mail group that every pattern below references; its font family and two background
    // colours become the CSS variables --email-font, --email-summary-bg and --email-bg checked in
    // the rendering and CSS tests.
    exec("INSERT INTO EMailGroup (Id, OrgId, Header, SenderAddress, LogoPlacement, LogoPosition, FontId, FontFamily,"
        + " SummaryBg, Bg) VALUES (901, 1, 'Head', 'group@example.org', 1, 3, 901, 'Georgia, serif', '#eeeeee', '#fafafa')");
    // Group texts with the header enabled. The footer text contains angle brackets to show that it
    // is escaped. Link1 has a URL and Link3 has none, which the rendering test expects as
    // href='#'.
    exec("INSERT INTO EMailGroupText (EMailGroupId, LanguageId, HeaderEnabled, Salutation, Closing, FooterText,"
        + " Link1Text, Link1Url, Link3Text, SupportEmailAddress)"
        + " VALUES (901, 1, TRUE, 'Dear', 'Bye', 'Footer <text>', 'Help', 'https://help.example.org', 'Imprint',"
        + " 'support@example.org')");
    // Type 901 exists in en and de, so each recipient gets its own language. Type 902 lacks de,
    // and type 903 has only fr; this drives the fallback test.
    pattern(901, "en", "Report for %NAME%", "<p>Hello %NAME%, support: %ID_SERVER_SUPPORT_EMAIL_ADDRESS%</p>", false);
    pattern(901, "de", "Bericht für %NAME%", "<p>Hallo %NAME%</p>", false);
    pattern(902, "en", "en-902", "", false);
    pattern(902, "fr", "fr-902", "", false);
    pattern(903, "fr", "fr-903", "", false);
    // The only new-format pattern: plain text with four newlines and a %REMOVE_X% pair around
    // text, which the rendering test expects as two <br> and with the pair and its text removed.
    pattern(904, "en", "New %NAME%", "Line one with %NAME%\n\n\n\nLine two %REMOVE_X%hidden%REMOVE_X%", true);
    identity(anna, "Anna", "Berg", "anna@example.org", "de");
    identity(ben, "Ben", "Cole", "ben@example.org", "en");
  }

  @BeforeEach
  void clearMailboxes() throws Exception {
    // Mail stays in GreenMail across tests in its per-class lifecycle, so each test starts with
    // empty mailboxes.
    smtp.purgeEmailFromAllMailboxes();
  }

  /**
   * Runs one update statement with bound values on its own connection and closes the connection
   * even when the statement throws.
   */
  static void exec(String sql, Object... values) throws Exception {
    Connection con = ctx.openConnection();
    try {
      DbQuery.update(con, sql, values);
    } finally {
      ctx.closeConnection(con);
    }
  }

  /**
   * Adds a pattern of the given type to group 901 in organisation 1, turning the language code
   * into its id through LanguageCodes.
   */
  static void pattern(int type, String language, String subject, String message, boolean newFormat) throws Exception {
    exec("INSERT INTO EMailPattern (OrgId, EMailGroupId, TypeId, LanguageId, Subject, Message, NewFormat)"
        + " VALUES (1, 901, ?, ?, ?, ?, ?)", type, LanguageCodes.getId(language), subject, message, newFormat);
  }

  /**
   * Stores the identity row and its profile; the profile's address is where mail to the identity
   * goes, and its language picks the pattern language.
   */
  static void identity(SecSignID id, String first, String last, String address, String language) throws Exception {
    exec("INSERT INTO SecSignID (Id, OrgId, Name) VALUES (?, ?, ?)", id.getId(), id.getOrgId(), id.getName());
    exec("INSERT INTO IdProfile (SecSignIdId, FirstName, LastName, EmailAddress, Language) VALUES (?, ?, ?, ?, ?)",
        id.getId(), first, last, address, language);
  }

  /**
   * Returns the first received message whose first recipient equals the address; each mail in
   * these tests has one recipient, and when none matches the test fails with an AssertionError.
   */
  static MimeMessage mailTo(String address) throws Exception {
    for (MimeMessage m : smtp.getReceivedMessages()) {
      if (m.getAllRecipients()[0].toString().equals(address)) {
        return m;
      }
    }
    throw new AssertionError("No mail to " + address);
  }

  /** Job 1: one mail per recipient in its language, with attachment; the sends are logged. */
  @Test
  void builderSendsEachRecipientTheFilledPatternInItsLanguage() throws Exception {
    Connection con = ctx.openConnection();
    try {
      // Both recipients are added before send; logSendsToDb makes send write one SecSignIDUse row
      // per recipient, checked below as ids 901 and 902 with use type 19.
      assertTrue(EmailSender.create(901, 1L).addRecipientSecSignId(anna).addRecipientSecSignId(ben)
          .addPattern("NAME", "Q3 & Q4").addAttachment(new EmailAttachment("report.txt", "data".getBytes()))
          .logSendsToDb().send(con));
      assertEquals(List.of(901L, 902L), DbQuery.list(con,
          "SELECT SecSignIdId FROM SecSignIDUse WHERE UseType = 19 ORDER BY SecSignIdId", rs -> rs.getLong(1)));
    } finally {
      ctx.closeConnection(con);
    }
    assertEquals(2, smtp.getReceivedMessages().length);
    MimeMessage toAnna = mailTo("anna@example.org");
    MimeMessage toBen = mailTo("ben@example.org");
    assertEquals("Bericht für Q3 & Q4", toAnna.getSubject());
    assertEquals("Report for Q3 & Q4", toBen.getSubject());
    assertEquals("group@example.org", toBen.getFrom()[0].toString());
    // The content is multipart: part 0 is the HTML body, where the '&' of the pattern value is
    // escaped as &amp; while the subject keeps it raw, and the support address placeholder is
    // filled from the group text; part 1 is the attachment.
    Multipart parts = (Multipart) toBen.getContent();
    assertEquals("<html><body><p>Hello Q3 &amp; Q4, support: support@example.org</p></body></html>",
        parts.getBodyPart(0).getContent());
    assertEquals("report.txt", parts.getBodyPart(1).getFileName());
  }

  /** Job 2: the requested language, then English, then any; none at all is error 10. */
  @Test
  void patternIsFoundInTheLanguageThenEnglishThenAny() throws Exception {
    Connection con = ctx.openConnection();
    try {
      int de = LanguageCodes.getId("de");
      // fr exists for 902 and is taken directly; de does not, so 902 falls back to en, and 903,
      // with neither de nor en, to its fr pattern; type 999 has no pattern at all.
      assertEquals("fr-902", EmailSender.findEmailPattern(902, 901L, LanguageCodes.getId("fr"), 1L, ctx, con).getSubject());
      assertEquals("en-902", EmailSender.findEmailPattern(902, 901L, de, 1L, ctx, con).getSubject());
      assertEquals("fr-903", EmailSender.findEmailPattern(903, 901L, de, 1L, ctx, con).getSubject());
      assertEquals(10, assertThrows(ErrorCodeException.class,
          () -> EmailSender.findEmailPattern(999, 901L, de, 1L, ctx, con)).getErrorCode());
    } finally {
      ctx.closeConnection(con);
    }
  }

  /** Job 3: a new-format pattern laid out as HTML: CSS, logo, header, salutation, body, closing, footer. */
  @Test
  void newFormatMailIsRenderedAsHtml() throws Exception {
    Connection con = ctx.openConnection();
    String html;
    try {
      // buildEmail returns the built mail without sending it; the value '<b>Ben</b>' shows that
      // pattern values are escaped in both the summary and the body, and the set names the marker
      // whose enclosed text is dropped.
      html = EmailSender.buildEmail(EmailRecipient.ofSecSignId(ben), 904, "en", new HashMap<>(Map.of("NAME", "<b>Ben</b>")),
          Set.of("%REMOVE_X%"), 1L, ctx, con).getBody();
    } finally {
      ctx.closeConnection(con);
    }
    // The rendered page embeds the group's CSS variables and the container rules, and the logo is
    // an inline SVG data URL.
    assertTrue(html.contains(":root{--email-font:Georgia, serif;--email-summary-bg:#eeeeee;--email-bg:#fafafa;"), html);
    assertTrue(html.contains(".email-container {"), html);
    assertTrue(html.contains("background-image:url(&quot;data:image/svg+xml;base64,"), html);
    assertTrue(html.contains("background-position: right center;"), html);
    assertTrue(html.contains("<h4>Notification</h4><div class='email-summary'><p class='txt-m'>New &lt;b&gt;Ben&lt;/b&gt;</p>"), html);
    // The salutation joins the group text's salutation with Ben's first and last name from his
    // profile.
    assertTrue(html.contains("<td class='email-salutation-row'><div>Dear Ben Cole</div>"), html);
    assertTrue(html.contains("<div><p>Line one with &lt;b&gt;Ben&lt;/b&gt;<br><br>Line two</p></div>"), html);
    assertTrue(html.contains("<div><p>Bye</p></div>"), html);
    // Footer text is escaped; a link with a URL keeps it, a link text without a URL gets href='#'.
    assertTrue(html.contains("Footer &lt;text&gt;</div><div><a class='link' href='https://help.example.org'>Help</a></div>"
        + "<div><a class='link' href='#'>Imprint</a></div>"), html);
    // The layout's own tags must stay unescaped; an escaped div, p or a tag would mean markup was
    // escaped twice.
    assertFalse(html.contains("&lt;div") || html.contains("&lt;p") || html.contains("&lt;a "), html);
  }

  /** Job 4: SMS and push pattern types are not sent as e-mail. */
  @Test
  void smsAndPushPatternsAreRefusedWithCode14() {
    // Each refused type throws before any mail is sent, so GreenMail holds nothing afterwards.
    for (int type : new int[] {2, 3}) {
      assertEquals(14, assertThrows(ErrorCodeException.class, () -> EmailSender.sendEmail("x@example.org",
          EmailResult.create(type, "s", "b"), null, 1, ctx)).getErrorCode());
    }
    assertEquals(0, smtp.getReceivedMessages().length);
  }

  /** Job 6: group CSS with the group's font and colours; theme CSS with all fonts of the org. */
  @Test
  void cssServiceBuildsGroupAndThemeCss() throws Exception {
    Connection con = ctx.openConnection();
    try {
      // The CSS service is obtained from the context after a request is begun and the connection
      // registered; the finally block calls beginRequest again before closing the connection.
      ctx.beginRequest();
      ctx.register(Connection.class, con);
      EmailCssService css = ctx.getService(EmailCssService.class);
      EMailGroup group = new EMailGroupRepository(ctx, null).findById(901L, 1L, con);
      // Group CSS is three lines: the @font-face of the group's font with its data base64-encoded
      // in a data URL and its italic style, a :root naming that font, and a :root with the group's
      // font family, colours and the organisation's theme variable.
      assertEquals("@font-face{font-family:\"TestSans\";src:local(\"TestSans\"),url(data:font/woff2;base64,d09GMi1mb250);"
          + "font-style:italic;}\n:root{--email-font-family:\"TestSans\";}\n"
          + ":root{--email-font:Georgia, serif;--email-summary-bg:#eeeeee;--email-bg:#fafafa;--border-radius:8px;}\n",
          css.getEmailGroupCss(group));
      // Theme CSS starts with a box-sizing reset and holds an @font-face for each font of
      // organisation 1; the expected MIME type differs between the two fonts, and the style-less
      // font gets no font-style.
      String theme = css.getThemeCss(1L, true);
      assertTrue(theme.startsWith("*,*::before,*::after{box-sizing:border-box;}"), theme);
      assertTrue(theme.contains("@font-face{font-family:\"TestSans\";src:local(\"TestSans\"),url(data:font/woff2;"), theme);
      assertTrue(theme.contains("@font-face{font-family:\"TestSerif\";src:local(\"TestSerif\"),url(data:font/otf;base64,T1RUTy1mb250);}"), theme);
    } finally {
      ctx.beginRequest();
      ctx.closeConnection(con);
    }
  }

  /**
   * Finds the confirmation link in the plain-text body: a localhost URL ending in a 44-character
   * secret of letters, digits, '_' and '-'; returns the whole URL.
   */
  static String confirmationLink(MimeMessage mail) throws Exception {
    Matcher m = Pattern.compile("http://localhost:\\d+/rest/v1/Ticket/EmailConfirmation/V/([A-Za-z0-9_-]{44})")
        .matcher((String) mail.getContent());
    assertTrue(m.find(), (String) mail.getContent());
    return m.group();
  }

  /**
   * Sends a GET with the server's shared HTTP client and reads the body as a string.
   */
  static java.net.http.HttpResponse<String> get(String url) throws Exception {
    return TestServer.client.send(java.net.http.HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
  }

  /** Job 7: the confirmation mail's link, opened on the server, confirms the address. */
  @Test
  void confirmationLinkConfirmsTheAddress() throws Exception {
    SecSignID carl = new SecSignID(903L, 1L, "Carl");
    identity(carl, "Carl", "Dorn", "carl@example.org", "en");
    EmailValidationTicketManager manager = ctx.getEmailValidationTicketManager();
    Connection con = ctx.openConnection();
    try {
      assertTrue(manager.sendValidationEmail("carl@example.org", carl, con));
      // a pending ticket for the same address sends no second mail
      assertTrue(manager.sendValidationEmail("carl@example.org", carl, con));
    } finally {
      ctx.closeConnection(con);
    }
    assertEquals(1, smtp.getReceivedMessages().length);
    MimeMessage mail = mailTo("carl@example.org");
    assertEquals("Please confirm your e-mail address", mail.getSubject());
    // Opening the link on the running server must answer 200 and set EmailConfirmed in Carl's
    // profile.
    java.net.http.HttpResponse<String> r = get(confirmationLink(mail));
    assertEquals(200, r.statusCode(), r.body());
    assertTrue(r.body().contains("has been confirmed"), r.body());
    assertEquals(List.of(true), DbQuery.list(null, "SELECT EmailConfirmed FROM IdProfile WHERE SecSignIdId = 903",
        rs -> rs.getBoolean(1)));
  }

  /** Job 7: a changed address or an expired ticket is refused; the manager thread purges expired tickets. */
  @Test
  void changedAddressAndExpiredTicketAreRefused() throws Exception {
    SecSignID dora = new SecSignID(904L, 1L, "dora");
    SecSignID emil = new SecSignID(905L, 1L, "emil");
    identity(dora, "Dora", "Eck", "dora@example.org", "en");
    identity(emil, "Emil", "Falk", "emil@example.org", "en");
    // The timeout property is set only while this manager is constructed and removed at once, so
    // the manager gets a one-unit ticket lifetime that the 1100 ms sleep below outlasts, while the
    // context's own manager keeps its default.
    TestServer.properties.setProperty("mail.ticketTimeout", "1");
    EmailValidationTicketManager shortLived = new EmailValidationTicketManager(ctx, new PinGenerator());
    TestServer.properties.remove("mail.ticketTimeout");
    // A daemon thread, so it cannot keep the JVM alive after the tests; it is started so that its
    // purge runs.
    shortLived.setDaemon(true);
    shortLived.start();
    Connection con = ctx.openConnection();
    try {
      assertTrue(ctx.getEmailValidationTicketManager().sendValidationEmail("dora@example.org", dora, con));
      assertTrue(shortLived.sendValidationEmail("emil@example.org", emil, con));
      // Dora's address changes after her mail was sent and is committed, so the server, on its own
      // connection, sees the new address and refuses the link with 400 naming both addresses.
      DbQuery.update(con, "UPDATE IdProfile SET EmailAddress = 'new@example.org' WHERE SecSignIdId = 904");
      con.commit();
      java.net.http.HttpResponse<String> r = get(confirmationLink(mailTo("dora@example.org")));
      assertEquals(400, r.statusCode(), r.body());
      assertTrue(r.body().contains("'dora' is 'new@example.org' whereas"), r.body());

      // Only the secret, the last path segment of the link, is passed to confirmEmailAddress on
      // the short-lived manager.
      String secret = confirmationLink(mailTo("emil@example.org")).replaceAll(".*/", "");
      // Waits past the lifetime: the ticket still exists but has expired.
      Thread.sleep(1100);
      assertTrue(assertThrows(WorkflowException.class, () -> shortLived.confirmEmailAddress(secret, 1L, null, null, null,
          true, con)).getMessage().contains("has expired"));
      shortLived.interrupt(); // ends the thread's wait: it purges now
      String message = "";
      // The purge runs on the manager's thread, so the test polls up to 50 times at 100 ms, five
      // seconds in all, until the message changes from expired to no ticket at all.
      for (int i = 0; i < 50 && !message.startsWith("There is no"); i++) {
        Thread.sleep(100);
        message = assertThrows(WorkflowException.class,
            () -> shortLived.confirmEmailAddress(secret, 1L, null, null, null, true, con)).getMessage();
      }
      assertTrue(message.startsWith("There is no e-mail-address validation ticket"), message);
    } finally {
      ctx.closeConnection(con);
    }
  }

  /** The shipped default pattern that an admin's reset restores. */
  @Test
  void defaultPatternsShipWithTheServer() {
    // Defaults for pattern type 1 in German: exactly one pattern, whose message has a line
    // consisting only of %CONFIRMATION_LINK%.
    List<EMailPattern> defaults = EMailPatternConverter.loadDefaultPatterns(1, LanguageCodes.getId("de"), 1L, 1L, null);
    assertEquals(1, defaults.size());
    assertEquals("Bitte bestätigen Sie Ihre E-Mail-Adresse", defaults.get(0).getSubject());
    assertTrue(Arrays.asList(new String(defaults.get(0).getMessage(), StandardCharsets.UTF_8).split("\n"))
        .contains("%CONFIRMATION_LINK%"));
  }
}
