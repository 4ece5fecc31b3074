/*
 * Tests the FIDO metadata browser against one stored, unsigned BLOB with three entries, each keyed
 * by a different identifier field (AAGUID, AAID, attestation key identifiers). The setup builds
 * the entries with entry and wraps them in a payload numbered 7. It encodes header, payload and
 * signature as base64url parts joined by dots and stores the BLOB together with two credentials.
 * Each list query goes through rows, which also checks the page header and its row counts. Detail,
 * method and permission checks follow, including a user without the right who reaches metadata
 * through a credential.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.AdminResourcesTest.http;
import static welroren.secsignerext.AdminResourcesTest.sql;
import static welroren.secsignerext.AdminResourcesTest.value;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FIDO metadata browser (rest/v2/FIDOMetaData) on a stored MDS3 BLOB of three authenticators:
 * a FIDO2 key (certified L1, fingerprint), a UAF phone (not certified) and a U2F token (certified).
 */
class FidoMetadataTest {

  /**
   * detailPages sends this AAGUID upper-cased and still expects the entry, so the lookup ignores
   * case.
   */
  static final String AAGUID = "cb69481e-8ff7-4039-93ec-0a2729a154a8";
  static String alice;
  static String bob;

  /**
   * Base64url without padding, as used for JWT parts; the text is encoded as UTF-8 first.
   */
  static String b64(String text) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Puts the identifier under idField both at the top of the entry and in its statement; the
   * verification details start with one group holding the single method uvm.
   */
  static JSONObject entry(String idField, Object id, String description, String protocol, String uvm,
      String... statuses) {
    JSONObject statement = new JSONObject().put(idField, id).put("description", description)
        .put("protocolFamily", protocol).put("userVerificationDetails",
            new JSONArray().put(new JSONArray().put(new JSONObject().put("userVerificationMethod", uvm))));
    JSONArray reports = new JSONArray();
    for (int i = 0; i < statuses.length; i++) {
      // statuses.length - i counts down, so statuses are given newest first: with two statuses,
      // i=0 gets "2022-01-01" and i=1 gets "2021-01-01".
      reports.put(new JSONObject().put("status", statuses[i]).put("effectiveDate", "202" + (statuses.length - i) + "-01-01"));
    }
    return new JSONObject().put(idField, id).put("metadataStatement", statement).put("statusReports", reports);
  }

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
    alice = TestServer.login("alice");
    bob = TestServer.login("bob");
    // The FIDO2 entry gets a second verification group (passcode), the bioEnroll option and a
    // biometric report, which the uvm, enrolment and detail checks depend on.
    JSONObject fido2 = entry("aaguid", AAGUID, "Test Key FIDO2", "fido2", "fingerprint_internal",
        "FIDO_CERTIFIED_L1", "FIDO_CERTIFIED");
    fido2.getJSONObject("metadataStatement").getJSONArray("userVerificationDetails")
        .put(new JSONArray().put(new JSONObject().put("userVerificationMethod", "passcode_external")));
    fido2.getJSONObject("metadataStatement").put("authenticatorGetInfo",
        new JSONObject().put("options", new JSONObject().put("bioEnroll", true)));
    fido2.put("biometricStatusReports", new JSONArray().put(new JSONObject().put("certLevel", 1)
        .put("modality", "fingerprint_internal")));
    // Only the FIDO2 and U2F entries have a FIDO_CERTIFIED status, so certified=any matches two,
    // and only FIDO2 has an L1 report.
    JSONObject payload = new JSONObject().put("no", 7).put("legalHeader", "Test data.").put("entries", new JSONArray()
        .put(fido2)
        .put(entry("aaid", "4e4e#4005", "Phone UAF", "uaf", "presence_internal", "NOT_FIDO_CERTIFIED"))
        .put(entry("attestationCertificateKeyIdentifiers", new JSONArray().put("abc123").put("def456"),
            "Old U2F token", "u2f", "presence_internal", "FIDO_CERTIFIED")));
    // an unsigned test BLOB: the browser does not check the signature
    String blob = b64("{\"alg\":\"ES256\",\"typ\":\"JWT\"}") + "." + b64(payload.toString()) + "." + b64("sig");
    // Owner 3's credential names its key as ABC123 while the entry lists abc123, yet the
    // credential test gets the U2F token for it, so key identifiers match ignoring case.
    sql("INSERT INTO FidoMetadata (MetadataBlob) VALUES ('" + blob + "')",
        "INSERT INTO FidoCredential (OwnerId, AttestationKeyId) VALUES (3, 'ABC123')",
        "INSERT INTO FidoCredential (OwnerId, AttestationKeyId) VALUES (1, 'def456')");
  }

  /** The list page for the query: its number of rows, checked against the counts it shows. */
  static int rows(String query, String cookie) throws Exception {
    String page = http("GET", "rest/v2/FIDOMetaData" + query, cookie, null).body();
    assertTrue(page.contains("Meta data for 3 FIDO devices (MDS Version 3 No 7). Test data."), page);
    // Counts entry links by splitting on the row start; limit -1 keeps trailing empty parts, so n
    // rows always give n+1 parts, and the page's count and shown numbers must equal n.
    int rows = page.split("<tr><td><a href=", -1).length - 1;
    assertTrue(page.contains("id=\"count\">" + rows + "<") && page.contains("id=\"shown\">" + rows + "<"), page);
    return rows;
  }

  @Test
  void listFiltersTheEntries() throws Exception {
    assertEquals(3, rows("", alice));
    String fido2 = http("GET", "rest/v2/FIDOMetaData?protocol=FIDO2", alice, null).body();
    assertTrue(fido2.contains("href=\"FIDOMetaData/AAGUID/" + AAGUID + "\">" + AAGUID + "<"), fido2);
    assertEquals(1, rows("?protocol=FIDO2", alice));
    assertEquals(1, rows("?uvm=fingerprint", alice));
    assertEquals(1, rows("?certified=l1", alice));
    assertEquals(2, rows("?certified=any", alice));
    assertEquals(1, rows("?supports-biometric-enrollment=true", alice));
    // a name matches the description ignoring case, or the identifier
    assertEquals(1, rows("?name=phone", alice));
    assertTrue(http("GET", "rest/v2/FIDOMetaData?name=def456", alice, null).body().contains("Old U2F token"));
    // Filters combine: the only name match is the UAF entry, so adding protocol u2f leaves zero
    // rows.
    assertEquals(0, rows("?name=phone&protocol=u2f", alice));
    assertEquals(403, http("GET", "rest/v2/FIDOMetaData", bob, null).statusCode());
  }

  @Test
  void detailPages() throws Exception {
    String page = http("GET", "rest/v2/FIDOMetaData/AAGUID/" + AAGUID.toUpperCase(), alice, null).body();
    assertTrue(page.contains("<h1>Test Key FIDO2</h1>") && page.contains("FIDO2"), page);
    assertTrue(page.contains("fingerprint_internal<br>passcode_external"), page);
    // the status reports in the order of their dates
    assertTrue(page.indexOf("2021-01-01") < page.indexOf("2022-01-01"), page);
    // After sorting, report 0 is the 2021 report, which holds FIDO_CERTIFIED.
    assertTrue(page.contains("id=\"status-report-0\">\n<tr><th>Status</th><td>FIDO_CERTIFIED<"), page);
    assertTrue(page.contains("<tr><th>Modality</th><td>fingerprint_internal</td></tr>"), page);
    // The # in the AAID is sent as %23 so it stays part of the path instead of starting a
    // fragment.
    assertTrue(http("GET", "rest/v2/FIDOMetaData/AAID/4e4e%234005", alice, null).body().contains("<h1>Phone UAF</h1>"));
    assertTrue(http("GET", "rest/v2/FIDOMetaData/AttestationCertificateKeyIdentifier/def456", alice, null).body()
        .contains("<h1>Old U2F token</h1>"));
    assertTrue(http("GET", "rest/v2/FIDOMetaData/AAGUID/00000000-0000-0000-0000-000000000000", alice, null).body()
        .contains("There are no FIDO metadata"));
    // An unknown identifier kind is 400, and POST and PUT on list or detail are 405.
    assertEquals(400, http("GET", "rest/v2/FIDOMetaData/Serial/1", alice, null).statusCode());
    assertEquals(405, http("POST", "rest/v2/FIDOMetaData", alice, "name=x").statusCode());
    assertEquals(405, http("PUT", "rest/v2/FIDOMetaData/AAID/1", alice, null).statusCode());
    assertEquals(403, http("GET", "rest/v2/FIDOMetaData/AAGUID/" + AAGUID, bob, null).statusCode());
  }

  @Test
  void ownerOfACredentialReadsItsMetadataWithoutTheRight() throws Exception {
    Object own = value("SELECT Id FROM FidoCredential WHERE OwnerId = 3");
    Object other = value("SELECT Id FROM FidoCredential WHERE OwnerId = 1");
    // bob gets the metadata for owner 3's credential but 403 for owner 1's, while alice, holding
    // the right, reads the latter too.
    HttpResponse<String> r = http("GET", "rest/v2/FIDOMetaData/Credential/" + own, bob, null);
    assertTrue(r.body().contains("<h1>Old U2F token</h1>"), r.body());
    assertEquals(403, http("GET", "rest/v2/FIDOMetaData/Credential/" + other, bob, null).statusCode());
    assertTrue(http("GET", "rest/v2/FIDOMetaData/Credential/" + other, alice, null).body().contains("Old U2F token"));
  }
}
