/*
 * Seeds one issuer's certificate, CRL and name-attribute rows directly into the database, then
 * calls the CertOcspResp search and key lookup over HTTP as alice and checks the keys found, the
 * decoded data and the error codes. The BeforeAll builds a throwaway RSA CA with Bouncy Castle,
 * signs one real certificate and one real CRL, and stores every row through insert. Keys have the
 * form issuer-serial, such as 5-0B. The search asserts compare the exact JSON text of the key
 * array, so the order of keys counts.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The search of certificates, CRLs and OCSP responses (rest/v1/CertOcspResp) on the started server.
 */
class CertOcspRespResourceTest {

  /**
   * Session cookie of alice, used by every search call.
   */
  static String alice;

  /**
   * Issuer 5 (CN=Test CA): certificates 0B (valid to 2030, signature algorithm 1, digital signature,
   * CA "Zeta", name Alice Signer, OCSP good), 0C (2028, algorithm 2, CA "Alpha", name Bob, revoked by
   * OCSP), 0D (2035, CA "Mu", no OCSP response, revoked by the CRL) and the CRL 01.
   */
  @BeforeAll
  static void rows() throws Exception {
    TestServer.start();
    alice = TestServer.login("alice");
    // One 2048-bit RSA key pair serves as both the CA key and the certificate's public key.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair ca = generator.generateKeyPair();
    ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate());
    // Serial 11 is hex 0B, which the key lookup reports as "b"; the certificate is valid from the
    // epoch until the moment it is built.
    byte[] certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(11), new Date(0),
        new Date(), new X500Name("CN=Alice Signer"), ca.getPublic()).build(signer).getEncoded();
    // The CRL revokes serial 13, hex 0D, so the 0D row counts as revoked by the CRL; its CRL
    // number 1 comes back as the serialNumber "1" of key 5-01.
    X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date());
    crl.addCRLEntry(BigInteger.valueOf(13), new Date(1_600_000_000_000L), CRLReason.keyCompromise);
    crl.addExtension(Extension.cRLNumber, false, new ASN1Integer(1));
    RequestContext ctx = RequestContext.getInstance();
    Connection con = ctx.openConnection();
    try {
      // CA names are out of id order, so sorting by trustedCAId orders by name: Alpha (0C), Mu
      // (0D), Zeta (0B), not ids 1, 2, 3.
      con.createStatement().executeUpdate("INSERT INTO TrustedCA (TrustedCAId, Name) VALUES (1, 'Zeta'), (2, 'Alpha'), (3, 'Mu')");
      // Only 0B and 0C get a common-name attribute, and only 0B's value, Alice Signer, matches the
      // search for alice.
      con.createStatement().executeUpdate("INSERT INTO UsrCrtNameAttr (OcspCertIDIssuerId, CertSerialNumber, TypeId, Oid, Value)"
          + " VALUES (5, '0B', 1, '2.5.4.3', 'Alice Signer'), (5, '0C', 1, '2.5.4.3', 'Bob')");
      // Only 0B has the real certificate as data; 0C has an OCSP status of 1 with a revocation
      // time, and 0D has no OCSP status.
      insert(con, "0B", false, certificate, "2030-01-01", 1, true, 1, 0L, null);
      insert(con, "0C", false, null, "2028-01-01", 2, false, 2, 1L, "2024-05-01");
      insert(con, "0D", false, null, "2035-01-01", 1, false, 3, null, null);
      insert(con, "01", true, crl.build(signer).getEncoded(), null, null, null, null, null, null);
    } finally {
      ctx.closeConnection(con);
    }
  }

  /**
   * Every row gets issuer 5. Nullable columns are set with setObject so that a null argument
   * becomes SQL NULL.
   */
  static void insert(Connection con, String serial, boolean crl, byte[] data, String notAfter, Integer sigAlg,
      Boolean digSig, Integer trustedCa, Long ocspStatus, String revoked) throws Exception {
    try (PreparedStatement st = con.prepareStatement("INSERT INTO CertOcspResp (OcspCertIDIssuerId, CertSerialNumber,"
        + " IsCrl, Data, CertValidNotAfter, CertSigAlgId, IsCrtKUDigSig, TrustedCAId, OcspCertStatus, OcspProducedAt,"
        + " OcspRevocationTime) VALUES (5, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
      st.setString(1, serial);
      st.setBoolean(2, crl);
      st.setBytes(3, data);
      // Timestamp.valueOf needs a time part, so midnight is appended to the date.
      st.setObject(4, notAfter == null ? null : Timestamp.valueOf(notAfter + " 00:00:00"));
      st.setObject(5, sigAlg);
      st.setObject(6, digSig);
      st.setObject(7, trustedCa);
      st.setObject(8, ocspStatus);
      // The produce time is set only with an OCSP status, so 0D and the CRL row end up with no
      // OCSP response.
      st.setObject(9, ocspStatus == null ? null : new Timestamp(System.currentTimeMillis()));
      st.setObject(10, revoked == null ? null : Timestamp.valueOf(revoked + " 00:00:00"));
      st.executeUpdate();
    }
  }

  static java.net.http.HttpResponse<String> get(String pathAndQuery, String cookie) throws Exception {
    // The cookie header is always added, so the cookie must not be null.
    return TestServer.client.send(java.net.http.HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port
        + "/rest/v1/CertOcspResp" + pathAndQuery)).header("Cookie", cookie).build(), BodyHandlers.ofString());
  }

  /** The keys found, as the JSON text of the list. */
  static String keys(String query) throws Exception {
    java.net.http.HttpResponse<String> r = get(query, alice);
    assertEquals(200, r.statusCode(), r.body());
    // The keys array is returned as JSON text, so the asserts compare both the members and their
    // order.
    return new JSONObject(r.body()).getJSONArray("keys").toString();
  }

  @Test
  void searchesByColumnsNamesAndRevocationSorted() throws Exception {
    // Each single filter picks exactly one of the three certificates.
    assertEquals("[\"5-0B\"]", keys("?certSerialNumber=0B"));
    assertEquals("[\"5-0B\"]", keys("?certValidNotAfterBegin=2029-01-01&certValidNotAfterEnd=2031-01-01"));
    assertEquals("[\"5-0C\"]", keys("?certSigAlgId=2"));
    assertEquals("[\"5-0B\"]", keys("?isCrtKUDigSig=true"));
    assertEquals("[\"5-0C\"]", keys("?ocspCertStatus=1"));
    assertEquals("[\"5-0B\"]", keys("?Value=[alice]&Oid=[2.5.4.3]&TypeId=[1]&RefersToBaseCert=[false]"));
    assertEquals("[\"5-0B\"]", keys("?trustedCAId=1"));
    // Descending by expiry: 2035 (0D), 2030 (0B), 2028 (0C). The 2000 begin date only serves to
    // take in all three certificates.
    assertEquals("[\"5-0D\",\"5-0B\",\"5-0C\"]", keys("?certValidNotAfterBegin=2000-01-01&sortColumn=certValidNotAfter&sortDirection=DESC"));
    assertEquals("[\"5-0C\",\"5-0D\",\"5-0B\"]", keys("?certValidNotAfterBegin=2000-01-01&sortColumn=trustedCAId"));
    // revoked in a CRL or an OCSP response: by the OCSP response; 0D has none, so its state is unknown
    assertEquals("[\"5-0C\"]", keys("?certValidNotAfterBegin=2000-01-01&ocspCertStatus=101"));
    assertEquals("[\"5-0D\"]", keys("?certValidNotAfterBegin=2000-01-01&hasOcspResp=false&isOcspRespSigned=false"));
    // 102 finds 0D, the serial on the CRL; 103 finds the two certificates that are not on it.
    assertEquals("[\"5-0D\"]", keys("?certValidNotAfterBegin=2000-01-01&crlCertStatus=102"));
    assertEquals("[\"5-0B\",\"5-0C\"]", keys("?certValidNotAfterBegin=2000-01-01&crlCertStatus=103"));
  }

  @Test
  void keyAddressesARowWhoseDataIsACertificateOrACrl() throws Exception {
    JSONObject certificate = new JSONObject(get("/5-0B", alice).body());
    assertEquals("certificate", certificate.getString("type"));
    assertEquals("CN=Test CA", certificate.getString("issuer"));
    assertEquals("b", certificate.getString("serialNumber"));
    JSONObject crl = new JSONObject(get("/5-01", alice).body());
    assertEquals("crl", crl.getString("type"));
    assertEquals("1", crl.getString("serialNumber"));
    assertEquals(404, get("/5-0F", alice).statusCode());
  }

  @Test
  void refusesBadParametersAndUsersWithoutTheRight() throws Exception {
    // A date that does not parse, a CRL status outside the accepted codes, and Value with Oid but
    // without TypeId and RefersToBaseCert are each answered with 400.
    assertEquals(400, get("?certValidNotAfterBegin=tomorrow", alice).statusCode());
    assertEquals(400, get("?crlCertStatus=104", alice).statusCode());
    assertEquals(400, get("?Value=[alice]&Oid=[2.5.4.3]", alice).statusCode());
    // the combination is checked per row and answered with 500
    assertEquals(500, get("?ocspCertStatus=101&crlCertStatus=102", alice).statusCode());
    // The evidence expiry filter is refused with 400, and the message says it needs to be told
    // whether it refers to the certificate.
    java.net.http.HttpResponse<String> evidence = get("?cryptAlgEvidenceExpireBegin=2020-01-01", alice);
    assertEquals(400, evidence.statusCode());
    assertTrue(evidence.body().contains("whether it refers to the certificate"), evidence.body());
    // A key with a third part is answered with 500, and bob, who lacks the right, gets 403 on the
    // plain search.
    assertEquals(500, get("/5-0B-1", alice).statusCode());
    assertEquals(403, get("", TestServer.login("bob")).statusCode());
  }
}
