/*
 * Exercises the workflow mailer end to end against a GreenMail SMTP server, an in-memory LDAP
 * directory and an Azure AD lookup, on users, groups and three portfolios that the class fixture
 * inserts once. Each test either submits a mailer task to the context and waits on its future, or
 * calls a send method on a connection opened through onConnection, and then checks what the SMTP
 * server received. Mailboxes are purged before each test and between phases inside a test, so the
 * counts passed to received and waitForIncomingEmail refer only to the current phase. Tests that
 * change fixture rows put them back, either in a finally block or at the end of the phase, because
 * every test reads the same rows.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.WorkflowPortfolioListServiceTest.exec;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Workflow mails sent over SMTP to a GreenMail server, on portfolios of the test database
 * (committed): 9121 started by gina (9011) whose step 9221 is signed by hank (9012), an external, the
 * user group 9901 (ivy), the LDAP group 9811 (lena, max on an in-memory LDAP server), the Azure AD
 * group 9812 (nina), and the SecSign IDs paul (known to LDAP only) and olga (Azure AD only); 9122
 * whose step only holds a placeholder; 9123 finished, with jack (manager) and kim (observer).
 */
class WorkflowMailerTest {

  /**
   * With the per-method lifecycle off, one server serves the whole class, so received mail would
   * pile up across tests without the purge in clearMailboxes.
   */
  @RegisterExtension
  static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
      .withPerMethodLifecycle(false);

  static RequestContext ctx;
  static InMemoryDirectoryServer ldap;
  static final AzureUserLookup azure = new AzureUserLookup();
  /**
   * Every mailer gets this session. It is built around gina's user id 9011 and shares the azure
   * lookup that fixture fills with nina and olga.
   */
  static final ServiceFactory SESSION = new AzureServiceFactory("wm-gina", 9011, "gina", 1, 1, "en", Set.of(), azure);

  @BeforeAll
  static void fixture() throws Exception {
    TestServer.start();
    // The SMTP port is dynamic, so it can only be read from the running server and written into
    // the properties here, before any mailer is created.
    TestServer.properties.setProperty("mail.smtp.host", "127.0.0.1");
    TestServer.properties.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    TestServer.properties.setProperty("azure.enhancedUserNameHandling", "true");
    ctx = RequestContext.getInstance();
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
    // Port 0 lets the system pick a free port, and the chosen port is read back through
    // getListenPort when the ExtLdapDir row is inserted.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    ldap = new InMemoryDirectoryServer(config);
    ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
    for (String uid : new String[] {"lena", "max", "paul"}) {
      ldap.add("dn: uid=" + uid + ",dc=example,dc=org", "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid,
          "sn: Ldap", "givenName: " + uid, "mail: " + uid + "@example.org");
    }
    // Only lena and max are members of the group, which GenericUserGroup 9811 names by its DN.
    // Paul exists in the directory but can be reached only by his SecSign name on signer 9526.
    ldap.add("dn: cn=signers,dc=example,dc=org", "objectClass: groupOfNames", "cn: signers",
        "member: uid=lena,dc=example,dc=org", "member: uid=max,dc=example,dc=org");
    ldap.startListening();
    // Only nina joins grp-az, the group that GenericUserGroup 9812 references. Olga is found only
    // by her name on signer 9527.
    azure.addUser("nina", "nina@example.org", "Nina", "Azure", null);
    azure.addUser("olga", "olga@example.org", "Olga", "Azure", null);
    azure.addGroupMember("grp-az", "nina");

    String[] names = {"gina", "hank", "ivy", "jack", "kim"};
    // User ids follow the array order, so gina is 9011, hank 9012, ivy 9013, jack 9014 and kim
    // 9015. For example, index 2 gives ivy 9013, who is the member that UserRole puts into group
    // 9901.
    for (int i = 0; i < names.length; i++) {
      TestServer.addUser(9011 + i, names[i], 1);
    }
    Connection c = ctx.openConnection();
    try {
      for (int i = 0; i < names.length; i++) {
        exec(c, "INSERT INTO SecSignID (Id, OrgId, Name, UserIdId) VALUES (?, 1, ?, ?)", 9711L + i, names[i],
            9011L + i);
        exec(c, "INSERT INTO IdProfile (SecSignIdId, FirstName, LastName, EmailAddress) VALUES (?, ?, 'Test', ?)",
            9711L + i, names[i], names[i] + "@example.org");
      }
      exec(c, "INSERT INTO UserGroup (Id, OrgId, Name) VALUES (9901, 1, 'Ivy group')");
      exec(c, "INSERT INTO UserRole (UserGroupId, UserId) VALUES (9901, 9013)");
      // The directory row points at the in-memory server's listen port, and its uid attribute
      // matches the uid of the entries added above.
      exec(c, "INSERT INTO ExtLdapDir (extLdapDirId, orgId, dirType, host, port, baseDn, userNameAttribute)"
          + " VALUES (9851, 1, 14, '127.0.0.1', ?, 'dc=example,dc=org', 'uid')", ldap.getListenPort());
      exec(c, "INSERT INTO GenericUserGroup (genericUserGroupId, orgId, name, dirType, extLdapDirId, groupRef)"
          + " VALUES (9811, 1, 'LDAP signers', 14, 9851, 'cn=signers,dc=example,dc=org'),"
          + " (9812, 1, 'Azure signers', 2, NULL, 'grp-az')");
      // All three portfolios are started by gina, and each points at its current step: 9121 at
      // 9221, 9122 at 9226 and 9123 at 9231. All three steps share template step 9331, which gets
      // one action on the next statement.
      exec(c, "INSERT INTO WorkflPortfolio (workflPortfolioId, statusId, portfolioState, workflPfStepId, name, ordered,"
          + " orgId, createdBy, startedBy) VALUES (9121, 2, 2, 9221, 'Offer', TRUE, 1, 9011, 9011),"
          + " (9122, 2, 2, 9226, 'Blank', TRUE, 1, 9011, 9011), (9123, 2, 2, 9231, 'Contract', TRUE, 1, 9011, 9011)");
      exec(c, "INSERT INTO WorkflPfStep (workflPfStepId, workflPortfolioId, templateStepId) VALUES (9221, 9121, 9331),"
          + " (9226, 9122, 9331), (9231, 9123, 9331)");
      exec(c, "INSERT INTO WorkflStepAction (workflowStepId, wflActionTypeId) VALUES (9331, 1)");
      // The filled columns differ by policy. Policy 1 names a user, 3 an external address, 4 a
      // user group, 5 a generic group, 2 a SecSign name and 6 a placeholder. Step 9221's seven
      // rows reach eight addresses because group 9811 expands to lena and max. Only 9532 sets
      // notifyExternal.
      exec(c, "INSERT INTO WflPfStepSigner (wflPfStepSignerId, workflPfStepId, workflPortfolioId, policy, userId,"
          + " userGroupId, genericUserGroupId, email, externalEmail, extUserName, firstName, lastName, notifyExternal,"
          + " placeholder) VALUES (9521, 9221, 9121, 1, 9012, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
          + " (9522, 9221, 9121, 3, NULL, NULL, NULL, 'ext1@example.org', 'ext1@example.org', NULL, 'Ext', 'One', NULL,"
          + " NULL),"
          + " (9523, 9221, 9121, 4, NULL, 9901, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
          + " (9524, 9221, 9121, 5, NULL, NULL, 9811, NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
          + " (9525, 9221, 9121, 5, NULL, NULL, 9812, NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
          + " (9526, 9221, 9121, 2, NULL, NULL, NULL, NULL, NULL, 'paul', NULL, NULL, NULL, NULL),"
          + " (9527, 9221, 9121, 2, NULL, NULL, NULL, NULL, NULL, 'olga', NULL, NULL, NULL, NULL),"
          + " (9528, 9226, 9122, 6, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, TRUE),"
          + " (9531, 9231, 9123, 1, 9012, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
          + " (9532, 9231, 9123, 3, NULL, NULL, NULL, 'ext2@example.org', 'ext2@example.org', NULL, 'Ext', 'Two',"
          + " TRUE, NULL)");
      // Only the finished contract carries signature bytes. All data are short ASCII strings, so
      // attachment contents can be compared as text.
      exec(c, "INSERT INTO WorkflDocument (workflDocumentId, workflPortfolioId, documentOrder, fileName, data, signature)"
          + " VALUES (9621, 9121, 1, 'offer.pdf', ?, NULL), (9622, 9122, 1, 'blank.pdf', ?, NULL),"
          + " (9623, 9123, 1, 'contract.pdf', ?, ?)", bytes("offer"), bytes("blank"), bytes("contract"), bytes("cms"));
      // Jack as manager and kim as observer exist only on portfolio 9123, so they appear only in
      // the finish mails of that portfolio.
      exec(c, "INSERT INTO WorkflPfManager (workflPortfolioId, userId) VALUES (9123, 9014)");
      exec(c, "INSERT INTO WorkflPfObserver (workflPortfolioId, userId) VALUES (9123, 9015)");
    } finally {
      ctx.closeConnection(c);
    }
  }

  @AfterAll
  static void stopLdap() {
    // Passing true also closes the connections that are still open, and not just the listener.
    ldap.shutDown(true);
  }

  @BeforeEach
  void clearMailboxes() throws Exception {
    smtp.purgeEmailFromAllMailboxes();
  }

  static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * Every configuration gets org 1 and language 1, then the name-value pairs in order. An odd
   * count throws on nameValues[i + 1], and a repeated name keeps its last value. For example,
   * conf("maxSignerReminders", "2") holds two entries.
   */
  static WorkflowConf conf(String... nameValues) {
    WorkflowConf conf = new WorkflowConf();
    conf.setOrgId(1L);
    conf.getPropertyMap().put("defaultLanguageId", "1");
    for (int i = 0; i < nameValues.length; i += 2) {
      conf.getPropertyMap().put(nameValues[i], nameValues[i + 1]);
    }
    return conf;
  }

  /**
   * The type needs a no-arg constructor, which reflection calls. The id set on the blank object
   * drives prepareSelect, and assertTrue makes a missing row fail the test instead of returning
   * null.
   */
  static <T extends BusinessObject> T read(Class<T> type, long id) throws Exception {
    Connection c = ctx.openConnection();
    try {
      T bo = type.getDeclaredConstructor().newInstance();
      bo.setId(id);
      try (PreparedStatement ps = bo.prepareSelect(c); java.sql.ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        return BusinessObject.read(rs, type);
      }
    } finally {
      ctx.closeConnection(c);
    }
  }

  /**
   * For step 9221 of portfolio 9121 this yields the seven fixture signers, whose informs produce
   * eight mails.
   */
  static List<WflPfStepSigner> signers(long stepId, long portfolioId) throws Exception {
    Connection c = ctx.openConnection();
    try {
      return new SignerDao(ctx, null).findByStepAndPortfolio(stepId, portfolioId, c);
    } finally {
      ctx.closeConnection(c);
    }
  }

  /** The received mails: subject and text by recipient. */
  static Map<String, String> received(int count) throws Exception {
    // The wait returns once at least count mails have arrived. The short sleep lets any surplus
    // mail land, so the exact count check below can catch it.
    assertTrue(smtp.waitForIncomingEmail(20000, count), "mails: " + smtp.getReceivedMessages().length);
    Thread.sleep(300);
    Map<String, String> mails = new TreeMap<>();
    for (MimeMessage m : smtp.getReceivedMessages()) {
      // Mails are keyed by their first recipient only, so two mails to one address collapse into
      // one entry. The count check therefore uses the raw message array, and the keys appear in
      // the failure text.
      mails.put(m.getAllRecipients()[0].toString(), m.getSubject() + " | " + text(m));
    }
    assertEquals(count, smtp.getReceivedMessages().length, mails.keySet().toString());
    return mails;
  }

  /** Runs the method's mails on a connection that is committed afterwards. */
  static void onConnection(SqlJob job) throws Exception {
    Connection c = ctx.openConnection();
    try {
      job.run(c);
    } finally {
      ctx.closeConnection(c);
    }
  }

  /**
   * Java's own functional interfaces cannot throw checked exceptions such as SQLException, so this
   * interface lets the lambdas below throw them.
   */
  interface SqlJob {
    void run(Connection c) throws Exception;
  }

  /**
   * Jobs 5 and 9: each signer of the step gets its "your turn" mail on the context's executor: user,
   * external (with a fresh link), user group members, LDAP and Azure AD group members, SecSign IDs
   * found in LDAP and Azure AD; each mail is in the history with its message id.
   */
  @Test
  void signersOfTheStepAreToldItIsTheirTurn() throws Exception {
    WorkflPortfolio offer = read(WorkflPortfolio.class, 9121);
    List<SignerInformTask> tasks = new ArrayList<>();
    for (WflPfStepSigner signer : signers(9221, 9121)) {
      // With all three flags false and no delegation, every signer gets the plain "your turn"
      // mail.
      tasks.add(new SignerInformTask(signer, offer, false, false, false, null));
    }
    // The get call blocks until the submitted task has finished and rethrows its failure, so the
    // mail count below is checked only after sending is done.
    ctx.submit(new WorkflowMailer(conf(), SESSION).createSignerInformTask(tasks)).get();
    Map<String, String> mails = received(8);
    assertEquals(Set.of("hank@example.org", "ext1@example.org", "ivy@example.org", "lena@example.org",
        "max@example.org", "nina@example.org", "paul@example.org", "olga@example.org"), mails.keySet());
    assertTrue(mails.get("hank@example.org").startsWith("Please sign: Offer"), mails.get("hank@example.org"));
    // The secret is read from the database after the mail went out, because the link carries the
    // freshly stored secret in the form "signerId-secret".
    String secret = read(WflPfStepSigner.class, 9522).getExtSignerSecret();
    assertTrue(mails.get("ext1@example.org").contains("/rest/signatureportal/v1/ui/SignaturePublic/9522-" + secret),
        mails.get("ext1@example.org"));
    assertTrue(mails.get("paul@example.org").contains("gina Test asks you to sign offer.pdf"),
        mails.get("paul@example.org"));
    List<String> history = new ArrayList<>();
    // AND binds tighter than OR, so the query reads as (portfolio 9121 and type 1) or (type 12 and
    // portfolio 9121).
    onConnection(c -> history.addAll(DbQuery.list(c, "SELECT messageId FROM WflEmailHistory WHERE workflPortfolioId"
        + " = 9121 AND emailType = 1 OR emailType = 12 AND workflPortfolioId = 9121", rs -> rs.getString(1))));
    // Every delivered message id must have been recorded in the history.
    for (MimeMessage m : smtp.getReceivedMessages()) {
      assertTrue(history.contains(m.getMessageID()), m.getAllRecipients()[0].toString());
    }
  }

  /** Job 5: delegation, reminder and edited-workflow variants; a step of placeholders tells the starter. */
  @Test
  void delegationReminderEditAndPlaceholderVariants() throws Exception {
    WorkflPortfolio offer = read(WorkflPortfolio.class, 9121);
    WflPfStepSigner hank = read(WflPfStepSigner.class, 9521);
    WflPfStepSigner ext = read(WflPfStepSigner.class, 9522);
    // This enables the edit mails for signers and for externals. The same configuration is shared
    // by all the submissions below.
    WorkflowConf conf = conf("informSignerAboutEdit", "true", "informExternalAboutEdit", "true", "useUsernameAsEmail",
        "true");
    // A DelegationInfo gives hank the "Step delegated" mail, and the fifth flag set to true gives
    // ext1 the "Workflow changed" mail.
    ctx.submit(new WorkflowMailer(conf, SESSION).createSignerInformTask(List.of(
        new SignerInformTask(hank, offer, false, false, false, new DelegationInfo()),
        new SignerInformTask(ext, offer, false, false, true, null)))).get();
    // A reminder target and an ordinary task can share one list. The step of portfolio 9122 holds
    // only a placeholder, so its starter gina gets "Signers needed".
    ctx.submit(new WorkflowMailer(conf, SESSION).createSignerInformTask(List.of(new ReminderMailTarget(hank, offer),
        new SignerInformTask(read(WflPfStepSigner.class, 9528), read(WorkflPortfolio.class, 9122), false, false, false,
            null)))).get();
    ctx.submit(new WorkflowMailer(conf, SESSION).createSignerInformTask(List.of(
        new SignerInformTask(hank, offer, false, false, true, null)))).get();
    assertTrue(smtp.waitForIncomingEmail(20000, 5));
    // Hank receives three of the five mails, so the set key is the recipient plus the subject;
    // keying by recipient alone as received does would merge them.
    Set<String> subjects = new java.util.TreeSet<>();
    for (MimeMessage m : smtp.getReceivedMessages()) {
      subjects.add(m.getAllRecipients()[0] + ": " + m.getSubject());
    }
    assertEquals(Set.of("hank@example.org: Step delegated to you: Offer", "ext1@example.org: Workflow changed: Offer",
        "hank@example.org: Reminder: please sign Offer", "gina@example.org: Signers needed: Blank",
        "hank@example.org: Workflow changed: Offer"), subjects);

    // a signer named by an address without a profile anywhere is mailed at that address
    smtp.purgeEmailFromAllMailboxes();
    WflPfStepSigner walkIn = read(WflPfStepSigner.class, 9526);
    // Only the object in memory is changed. Row 9526 still holds 'paul', so the other tests are
    // not affected.
    walkIn.setExtUserName("walk-in@example.org");
    ctx.submit(new WorkflowMailer(conf, SESSION).createSignerInformTask(List.of(
        new SignerInformTask(walkIn, offer, false, false, false, null), new ReminderMailTarget(walkIn, offer)))).get();
    assertTrue(smtp.waitForIncomingEmail(20000, 2));
    assertEquals("walk-in@example.org", smtp.getReceivedMessages()[1].getAllRecipients()[0].toString());
  }

  /**
   * Job 6: status mails at the finish to signers, externals, starter, manager and observer, with the
   * files the bit masks select (documents to signers, externals and starter, the signature to the
   * starter, zipped for the starter); at a cancel only the starter with the reason; at an error over
   * the size limit the signer without files.
   */
  @Test
  void statusMailsWithTheFilesOfTheMasks() throws Exception {
    WorkflPortfolio contract = read(WorkflPortfolio.class, 9123);
    WorkflPfStep step = read(WorkflPfStep.class, 9231);
    // Finish mails go to all five audiences, with attachments for signers, externals and the
    // starter. The document mask 7 sets three bits and the signature mask 4 sets one, and the
    // starter's files are zipped.
    WorkflowConf finish = conf("informSignersOnFinish", "true", "informExternalsOnFinish", "true",
        "informStarterOnFinish", "true", "infrm_wflmanager_onfinish", "true", "infrm_wflobserver_onfinish", "true",
        "finishAttachDocuments", "7", "finishAttachSignatures", "4", "signer_mail_documents_as_attachment", "true",
        "external_user_mail_documents_as_attachment", "true", "workflow_starter_mail_documents_as_attachment", "true",
        "workflow_starter_mail_documents_zip", "true");
    ctx.submit(new WorkflowMailer(finish, SESSION).createPortfolioStatusTask(contract, step,
        new PortfolioAction(3, null))).get();
    // The five mails go to hank as signer, ext2 as the only external with notifyExternal set, gina
    // as starter, jack as manager and kim as observer.
    received(5);
    assertEquals(List.of("contract.pdf"), files("hank@example.org"));
    assertEquals(List.of("contract.pdf"), files("ext2@example.org"));
    // Because the zip flag is set, the starter gets a single archive named after the portfolio id
    // instead of the separate files.
    assertEquals(List.of("portfolio-9123.zip"), files("gina@example.org"));
    // The manager gets the mail without files, because the attachment flags cover only signers,
    // externals and the starter.
    assertEquals(List.of(), files("jack@example.org"));
    assertEquals("Workflow finished: Contract", mail("kim@example.org").getSubject());

    smtp.purgeEmailFromAllMailboxes();
    PortfolioAction cancel = new PortfolioAction(4, "wrong amount");
    // The mail text puts the signer name before the reason, giving "Hank Test wrong amount".
    cancel.setSignerName("Hank Test");
    ctx.submit(new WorkflowMailer(conf("informStarterOnCancel", "true"), SESSION).createPortfolioStatusTask(contract,
        step, cancel)).get();
    assertTrue(received(1).get("gina@example.org").contains("was cancelled. Hank Test wrong amount"));

    smtp.purgeEmailFromAllMailboxes();
    // This gives 1,048,577 bytes, one byte more than 1024 × 1024. Under maxAttachmentSizeMb 1 the
    // signer still gets the error mail, but without files.
    onConnection(c -> exec(c, "UPDATE WorkflDocument SET data = ? WHERE workflDocumentId = 9623",
        new byte[1024 * 1024 + 1]));
    ctx.submit(new WorkflowMailer(conf("informSignersOnError", "true", "errorAttachDocuments", "1",
        "signer_mail_documents_as_attachment", "true", "maxAttachmentSizeMb", "1"), SESSION)
        .createPortfolioStatusTask(contract, step, new PortfolioAction(5, null))).get();
    assertTrue(received(1).get("hank@example.org").startsWith("Workflow failed: Contract"));
    assertEquals(List.of(), files("hank@example.org"));
    smtp.purgeEmailFromAllMailboxes();
    // With both error flags set, this action mails hank as signer and gina as starter.
    ctx.submit(new WorkflowMailer(conf("informSignersOnError", "true", "informStarterOnError", "true"), SESSION)
        .createPortfolioStatusTask(contract, step, new PortfolioAction(8, null))).get();
    Map<String, String> failed = received(2);
    assertTrue(failed.get("hank@example.org").startsWith("Workflow failed: Contract"));
    assertTrue(failed.get("gina@example.org").startsWith("Workflow failed: Contract"));
    // The document's original bytes are restored so that other tests see the fixture data, since
    // test order is not fixed.
    onConnection(c -> exec(c, "UPDATE WorkflDocument SET data = ? WHERE workflDocumentId = 9623", bytes("contract")));

    // a second document of the same name is attached with its own bytes
    onConnection(c -> {
      // The new row has the same file name as 9623 but document order 2, so only the order and the
      // bytes tell the two apart.
      exec(c, "INSERT INTO WorkflDocument (workflDocumentId, workflPortfolioId, documentOrder, fileName, data)"
          + " VALUES (9624, 9123, 2, 'contract.pdf', ?)", bytes("annex"));
      try {
        List<String> contents = new ArrayList<>();
        for (AttachmentFile file : DocumentAttachments.buildAttachments(9123L, null, null, new HashMap<>(), true, true,
            false, false, false, new HashSet<>(), false, ctx, c)) {
          contents.add(new String(file.getData(), StandardCharsets.US_ASCII));
        }
        // The expected list checks both the document order and that neither file's bytes replaced
        // the other's.
        assertEquals(List.of("contract", "annex"), contents);
      } finally {
        // Deleting in finally keeps portfolio 9123 at one document even when the assertion fails.
        exec(c, "DELETE FROM WorkflDocument WHERE workflDocumentId = 9624");
      }
    });
  }

  static String text(MimeMessage m) throws Exception {
    Object content = m.getContent();
    // In a multipart mail the first body part is the text, which is why files starts counting
    // attachments at index 1.
    return String.valueOf(content instanceof Multipart ? ((Multipart) content).getBodyPart(0).getContent() : content);
  }

  static MimeMessage mail(String address) throws Exception {
    for (MimeMessage m : smtp.getReceivedMessages()) {
      if (m.getAllRecipients()[0].toString().equals(address)) {
        return m;
      }
    }
    // Throwing AssertionError makes a missing mail fail the test with the address in the message.
    throw new AssertionError("No mail to " + address);
  }

  static List<String> files(String address) throws Exception {
    List<String> files = new ArrayList<>();
    Object content = mail(address).getContent();
    if (content instanceof Multipart) {
      for (int i = 1; i < ((Multipart) content).getCount(); i++) {
        files.add(((Multipart) content).getBodyPart(i).getFileName());
      }
    }
    return files;
  }

  /** Job 8: signing reminders within the count and interval limits. */
  @Test
  void remindersKeepTheirLimits() throws Exception {
    WorkflPortfolio blank = read(WorkflPortfolio.class, 9122);
    WorkflPfStep step = read(WorkflPfStep.class, 9226);
    // The placeholder signer is turned into hank for this test so that reminders have a recipient.
    // The finally block restores policy 6.
    onConnection(c -> exec(c, "UPDATE WflPfStepSigner SET policy = 1, userId = 9012 WHERE wflPfStepSignerId = 9528"));
    try {
      // With an interval set, the second call falls inside that interval, so it sends nothing and
      // only one mail arrives.
      onConnection(c -> new WorkflowMailer(conf("maxSignerReminders", "2", "signerReminderInterval", "1"), SESSION)
          .sendSigningReminders(blank, step, ctx, c));
      onConnection(c -> new WorkflowMailer(conf("maxSignerReminders", "2", "signerReminderInterval", "1"), SESSION)
          .sendSigningReminders(blank, step, ctx, c));
      assertTrue(smtp.waitForIncomingEmail(20000, 1));
      Thread.sleep(300);
      assertEquals(1, smtp.getReceivedMessages().length, "within the interval");
      // Without an interval, the third call sends the second reminder, and the fourth is stopped
      // by the maximum of two.
      onConnection(c -> new WorkflowMailer(conf("maxSignerReminders", "2"), SESSION).sendSigningReminders(blank, step,
          ctx, c));
      onConnection(c -> new WorkflowMailer(conf("maxSignerReminders", "2"), SESSION).sendSigningReminders(blank, step,
          ctx, c));
      assertTrue(smtp.waitForIncomingEmail(20000, 2));
      Thread.sleep(300);
      assertEquals(2, smtp.getReceivedMessages().length, "at most two");
      assertEquals("Reminder: please sign Blank", smtp.getReceivedMessages()[1].getSubject());
    } finally {
      onConnection(c -> exec(c, "UPDATE WflPfStepSigner SET policy = 6, userId = NULL WHERE wflPfStepSignerId = 9528"));
    }
  }

  /**
   * Job 8: the mails to starter and managers: inactive portfolio, deletion notice, refusal, eID
   * mismatch, created and not started, approval needed; the download link to an external.
   */
  @Test
  void starterManagerAndDownloadLinkMails() throws Exception {
    WorkflPortfolio contract = read(WorkflPortfolio.class, 9123);
    WflPfStepSigner hank = read(WflPfStepSigner.class, 9531);
    // The six send calls run on one connection, which onConnection closes after the last of them.
    onConnection(c -> {
      new WorkflowMailer(conf(), SESSION).sendInactivePortfolioReminder(hank, contract, ctx, c);
      new WorkflowMailer(conf(), SESSION).sendDeletionMails(List.of(contract), new Date(), ctx, c);
      new WorkflowMailer(conf(), SESSION).sendRefusedPortfolioMails(contract, ctx, c);
      new WorkflowMailer(conf(), SESSION).sendEidMismatchMails(contract, Map.of(), ctx, c);
      new WorkflowMailer(conf(), SESSION).sendApprovalMails(contract, null, ctx, c);
      new WorkflowMailer(conf("downloadLinkLifetime", "7"), SESSION).sendDownloadLinkMail(
          read(WflPfStepSigner.class, 9532), contract, ctx, c);
    });
    ctx.submit(new WorkflowMailer(conf(), SESSION).createCreatorInformTask(contract)).get();
    // Thirteen mails arrive in all across the seven calls, of which six go to gina.
    assertTrue(smtp.waitForIncomingEmail(20000, 13));
    List<String> toGina = new ArrayList<>();
    for (MimeMessage m : smtp.getReceivedMessages()) {
      if (m.getAllRecipients()[0].toString().equals("gina@example.org")) {
        toGina.add(m.getSubject());
      }
    }
    // The list keeps arrival order, so gina's subjects must arrive in the same order as the calls
    // were made.
    assertEquals(List.of("Inactive workflow: Contract", "Workflows to be deleted", "Workflow refused: Contract",
        "eID name mismatch: Contract", "Approval needed: Contract", "Workflow created: Contract"), toGina);
    String link = text(mail("ext2@example.org"));
    assertTrue(link.contains("/rest/signatureportal/v1/ui/SignatureDownload/9532-"), link);
    // The link must have replaced its placeholder, so no text starting with "%DOWNLOAD" may
    // remain.
    assertFalse(link.contains("%DOWNLOAD"), link);
  }

  /** Job 10: the placeholders and recipients of the signer extensions for "workflow edited" mails. */
  @Test
  void signerExtensionsAddTheAddressAndTheSignatureUrl() throws Exception {
    WorkflPortfolio offer = read(WorkflPortfolio.class, 9121);
    WflPfStepSigner ext = read(WflPfStepSigner.class, 9522);
    WorkflowMailer mailer = new WorkflowMailer(conf(), SESSION);
    onConnection(c -> {
      SignerExtension byAddress = new EmailAddressSignerExtension();
      byAddress.setSignerName("ext1@example.org");
      byAddress.setEmailAddress("ext1@example.org");
      // The variables carry the extension's address, the document and workflow names taken from
      // portfolio 9121, and the values of signer 9522.
      Map<String, String> values = byAddress.buildSignerVariables(mailer, ctx, c, offer, 9221L, 1, null, ext);
      assertEquals("ext1@example.org", values.get("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS"));
      assertEquals("offer.pdf", values.get("DOCUMENT_NAMES"));
      assertEquals("Offer", values.get("WORKFLOW_NAME"));
      // The recipients come back as placeholder tokens wrapped in percent signs, while the
      // variable keys above have no such signs.
      assertEquals(Set.of("%SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS%", "%REMOVE_WORKFLOW_PREV_SIGNER%",
          "%REMOVE_WORKFLOW_NEXT_SIGNER%"), byAddress.buildSignerRecipients(mailer, ctx, c, offer, 9221L, 1, null,
              values));

      SignerExtension byUrl = new SignatureUrlSignerExtension();
      byUrl.setEmailAddress("ext1@example.org");
      values = byUrl.buildSignerVariables(mailer, ctx, c, offer, 9221L, 1, null, ext);
      // The expected secret is computed with buildSecret on the same connection, which yields the
      // same value that the extension put into the URL.
      assertTrue(values.get("SIGNATURE_PORTAL_EXT_SIGNATURE_URL").endsWith("/rest/signatureportal/v1/ui/SignaturePublic/"
          + ExternalSessionContext.buildSecret(ext, ctx, c)), values.toString());
      // The key is spelled exactly as the extension uses it, and "Ext One" comes from the first
      // and last name of row 9522.
      assertEquals("Ext One", values.get("WORKLOW_SIGNER_NAME"));
      // The URL extension adds variables but names no recipients.
      assertTrue(byUrl.buildSignerRecipients(mailer, ctx, c, offer, 9221L, 1, null, values).isEmpty());
    });
  }
}
