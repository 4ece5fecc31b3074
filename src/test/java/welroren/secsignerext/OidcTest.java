/*
 * Creates an RSA key pair and a self-signed certificate, writes them to a PKCS12 key store in a
 * temporary directory and points the server's oidc properties at it. It then starts an in-memory
 * LDAP directory with two accounts and inserts two clients, a user claim and the directory into
 * the database. Provider requests go through oidc, which writes a raw HTTP request and runs the
 * handler's dispatch through HandlerCall, while the log-in form is fetched and posted over real
 * HTTP with http. authorize and code chain these to reach an authorization code, carrying the
 * session cookie set at authorize through the REST log-in and back to the handler. token fetches
 * tokens, and verify checks their signatures against the provider's own JWKS.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import welroren.secsignerext.HandlerCall.Answer;

/**
 * The OpenID Connect provider's flows, which run only behind the licence check: the tests call the
 * handler's processing after the check (its dispatch), on requests over a socket; the log-in step
 * is the server's REST resource. Client "app" (dashboard user alice may use its client
 * credentials), client "ldapapp" whose accounts are checked in an in-memory LDAP directory.
 */
class OidcTest {

  /**
   * Registered redirect URIs of the two clients; the flows send exactly these, and another URI is
   * refused.
   */
  static final String CB = "http://app.example/cb";
  static final String LDAP_CB = "http://ldap.example/cb";
  /**
   * Certificate of the signing key; the discovery test compares its modulus with the JWKS key.
   */
  static X509Certificate certificate;
  static InMemoryDirectoryServer ldap;

  @BeforeAll
  static void setUp(@TempDir Path dir) throws Exception {
    TestServer.start();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    // Self-signed: subject and issuer are both CN=oidc, serial 1, valid for one day (86,400,000
    // ms) from now.
    certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        new X500Name("CN=oidc"), BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
        new X500Name("CN=oidc"), keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    // Entry alias oidc; key and store share the password 'secret', the only password given in the
    // properties below.
    store.setKeyEntry("oidc", keys.getPrivate(), "secret".toCharArray(), new Certificate[] {certificate});
    Path file = dir.resolve("oidc.p12");
    try (OutputStream out = Files.newOutputStream(file)) {
      store.store(out, "secret".toCharArray());
    }
    // Base URL with the server's real port; discovery is expected to prefix its endpoint URLs with
    // it.
    TestServer.properties.setProperty("oidc.baseUrl", "http://localhost:" + TestServer.port);
    TestServer.properties.setProperty("oidc.keyStore", file.toString());
    TestServer.properties.setProperty("oidc.keyStorePassword", "secret");

    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
    // A null schema turns off schema checking, so entries may use attributes such as
    // sAMAccountName and userAccountControl without definitions.
    config.setSchema(null);
    config.addAdditionalBindCredentials("cn=admin", "ldappw");
    ldap = new InMemoryDirectoryServer(config);
    ldap.startListening();
    ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
    // alice has userAccountControl 512 and bob 514; the LDAP test expects a token for alice and
    // access_denied for bob.
    ldap.add("dn: cn=alice,dc=example,dc=org", "objectClass: person", "sAMAccountName: alice", "userAccountControl: 512");
    ldap.add("dn: cn=bob,dc=example,dc=org", "objectClass: person", "sAMAccountName: bob", "userAccountControl: 514");

    Connection con = RequestContext.getInstance().openConnection();
    try (Statement st = con.createStatement()) {
      // Columns are filled by position; 'ldapapp' differs from 'app' by NULL in the fifth column
      // and 71 in the sixth, and its accounts are the ones the test expects checked in the
      // directory.
      st.executeUpdate("INSERT INTO OidcClient VALUES (71, 'app', 'appsecret', '" + CB + "', 1, NULL)");
      st.executeUpdate("INSERT INTO OidcClient VALUES (72, 'ldapapp', 'ldapsecret', '" + LDAP_CB + "', NULL, 71)");
      st.executeUpdate("INSERT INTO ExtLdapDir (extLdapDirId, orgId, dirType, host, port, baseDn, bindDn, bindPassword)"
          + " VALUES (71, 1, 3, '127.0.0.1', " + ldap.getListenPort() + ", 'dc=example,dc=org', 'cn=admin', 'ldappw')");
      // The email claim of user alice, expected both in the ID token and from userinfo.
      st.executeUpdate("INSERT INTO OidcUserClaim VALUES (71, 1, 'alice', 'email', 'alice@example.org')");
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  @AfterAll
  static void tearDown() {
    // Stops the directory and closes its client connections.
    ldap.shutDown(true);
  }

  /**
   * Assembles a raw HTTP/1.1 request: extra headers must each end in CRLF, and a body adds a form
   * content type and a Content-Length counted in UTF-8 bytes, not characters. The bytes go to
   * HandlerCall, which runs dispatchRequest on a new OidcRequestHandler.
   */
  static Answer oidc(String method, String path, String headers, String body) throws Exception {
    String request = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n" + headers
        + (body == null ? "" : "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: "
        + body.getBytes(StandardCharsets.UTF_8).length + "\r\n") + "\r\n" + (body == null ? "" : body);
    return HandlerCall.run(request.getBytes(StandardCharsets.UTF_8), OidcRequestHandler::new, "dispatchRequest", true);
  }

  /**
   * Real HTTP to the running server with the session cookie; a non-null form turns the request
   * into a POST of that form.
   */
  static HttpResponse<String> http(String path, String cookie, String form) throws Exception {
    java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(
        URI.create("http://localhost:" + TestServer.port + path)).header("Cookie", cookie);
    if (form != null) {
      b.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form));
    }
    return TestServer.client.send(b.build(), BodyHandlers.ofString());
  }

  /**
   * Starts the code flow with scope openid email and state st1: the provider must answer 303 to
   * the REST log-in with a session cookie, and the log-in form must load with it. Returns the
   * cookie's name=value, cut at the first semicolon.
   */
  static String authorize(String client, String redirect) throws Exception {
    Answer a = oidc("GET", "/oidc/1/authorize?client_id=" + client + "&redirect_uri=" + redirect
        + "&scope=openid%20email&response_type=code&state=st1", "", null);
    assertEquals(303, a.status(), a.body());
    assertTrue(a.header("location").startsWith("/rest/login/v1/OIDC?client_id=" + client), a.header("location"));
    String cookie = a.header("set-cookie").split(";")[0];
    HttpResponse<String> form = http(a.header("location"), cookie, null);
    assertEquals(200, form.statusCode(), form.body());
    assertTrue(form.body().contains("<form"));
    return cookie;
  }

  /** The code of the authorization code flow for the client, with the user's log-in. */
  static String code(String client, String redirect, String user) throws Exception {
    String cookie = authorize(client, redirect);
    // The log-in accepts password pw and answers 303 to authorize-done; calling that on the
    // handler with the same cookie gives a 302 back to the client with the code and the original
    // state.
    HttpResponse<String> login = http("/rest/login/v1/OIDC", cookie, "username=" + user + "&password=pw");
    assertEquals(303, login.statusCode(), login.body());
    assertEquals("/oidc/1/authorize-done", login.headers().firstValue("Location").orElseThrow());
    Answer done = oidc("GET", "/oidc/1/authorize-done", "Cookie: " + cookie + "\r\n", null);
    assertEquals(302, done.status(), done.body());
    String location = done.header("location");
    assertTrue(location.startsWith(redirect + "?code=") && location.endsWith("&state=st1"), location);
    // Takes the code between 'code=' and the first '&', so '?code=abc&state=st1' gives abc; the
    // check above ensures the URL ends with '&state=st1'.
    return location.substring(location.indexOf("code=") + 5, location.indexOf('&'));
  }

  static String basic(String user, String password) {
    // HTTP Basic header of user:password in Base64, ending in CRLF so it fits straight into oidc's
    // header string.
    return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()) + "\r\n";
  }

  static JSONObject token(String form, String auth) throws Exception {
    Answer a = oidc("POST", "/oidc/1/token", auth, form);
    // Adds the handler's HTTP status to the parsed JSON body under 'status', so tests check status
    // and error fields together; the body must be JSON even for errors.
    return new JSONObject(a.body()).put("status", a.status());
  }

  /** The claims of the JWT, after its RS256 signature is checked with the key of the JWKS. */
  static JSONObject verify(String jwt) throws Exception {
    // Builds an RSA public key from the first JWKS key's base64url modulus n and exponent e, both
    // read as positive numbers; the signature covers the ASCII of header.payload, and the decoded
    // payload is returned as JSON.
    JSONObject key = new JSONObject(oidc("GET", "/oidc/1/jwks", "", null).body()).getJSONArray("keys").getJSONObject(0);
    Base64.Decoder url = Base64.getUrlDecoder();
    Signature rs256 = Signature.getInstance("SHA256withRSA");
    rs256.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
        new BigInteger(1, url.decode(key.getString("n"))), new BigInteger(1, url.decode(key.getString("e"))))));
    String[] parts = jwt.split("\\.");
    rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
    assertTrue(rs256.verify(url.decode(parts[2])));
    return new JSONObject(new String(url.decode(parts[1]), StandardCharsets.UTF_8));
  }

  @Test
  void discoveryAndJwks() throws Exception {
    JSONObject doc = new JSONObject(oidc("GET", "/oidc/1/.well-known/openid-configuration", "", null).body());
    String base = "http://localhost:" + TestServer.port + "/oidc/1/";
    assertEquals(base + "authorize", doc.getString("authorization_endpoint"));
    assertEquals(base + "token", doc.getString("token_endpoint"));
    assertEquals(base + "jwks", doc.getString("jwks_uri"));
    JSONObject key = new JSONObject(oidc("GET", "/oidc/1/jwks", "", null).body()).getJSONArray("keys").getJSONObject(0);
    assertEquals("RSA", key.getString("kty"));
    // The JWKS modulus must equal that of the key-store certificate, so the provider publishes the
    // configured key.
    assertEquals(((RSAPublicKey) certificate.getPublicKey()).getModulus(),
        new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n"))));
  }

  @Test
  void authorizeRefusesUnknownClientOrRedirectUriAndNeedsOpenidScope() throws Exception {
    // An unknown client and an unregistered redirect URI get 400 with an HTML page instead of a
    // redirect; a known client and URI without the openid scope are redirected back with
    // invalid_scope and the state.
    Answer unknown = oidc("GET", "/oidc/1/authorize?client_id=nobody&redirect_uri=" + CB, "", null);
    assertEquals(400, unknown.status());
    assertTrue(unknown.body().contains("<HTML>"));
    assertEquals(400, oidc("GET", "/oidc/1/authorize?client_id=app&redirect_uri=http://evil.example/", "", null).status());
    Answer noOpenid = oidc("GET", "/oidc/1/authorize?client_id=app&redirect_uri=" + CB + "&scope=email&state=s", "", null);
    assertEquals(303, noOpenid.status());
    assertEquals(CB + "?error=invalid_scope&state=s", noOpenid.header("location"));
  }

  @Test
  void codeFlowTokensRefreshUserinfoAndIntrospection() throws Exception {
    String code = code("app", CB, "alice");
    String form = "grant_type=authorization_code&code=" + code + "&redirect_uri=" + CB;
    JSONObject tokens = token(form, basic("app", "appsecret"));
    assertEquals(200, tokens.getInt("status"), tokens.toString());
    JSONObject claims = verify(tokens.getString("id_token"));
    assertEquals("alice", claims.getString("sub"));
    assertEquals("app", claims.getString("aud"));
    assertEquals("alice@example.org", claims.getString("email"));

    // A code can be redeemed once; its second use is invalid_grant.
    JSONObject again = token(form, basic("app", "appsecret"));
    assertEquals(400, again.getInt("status"));
    assertEquals("invalid_grant", again.getString("error"));

    JSONObject refreshed = token("grant_type=refresh_token&refresh_token=" + tokens.getString("refresh_token"),
        basic("app", "appsecret"));
    assertEquals(200, refreshed.getInt("status"), refreshed.toString());
    assertEquals("alice", verify(refreshed.getString("access_token")).getString("sub"));
    // The refresh token is single-use as well.
    assertEquals("invalid_grant", token("grant_type=refresh_token&refresh_token=" + tokens.getString("refresh_token"),
        basic("app", "appsecret")).getString("error"));

    String bearer = "Authorization: Bearer " + refreshed.getString("access_token") + "\r\n";
    JSONObject userinfo = new JSONObject(oidc("GET", "/oidc/1/userinfo", bearer, null).body());
    assertEquals("alice", userinfo.getString("sub"));
    assertEquals("alice@example.org", userinfo.getString("email"));
    // After the refresh, the earlier access token is refused by userinfo with 401 and a Bearer
    // invalid_token challenge, while a Bearer header without a token gets 400.
    Answer stale = oidc("GET", "/oidc/1/userinfo", "Authorization: Bearer " + tokens.getString("access_token") + "\r\n", null);
    assertEquals(401, stale.status());
    assertEquals("Bearer error=\"invalid_token\"", stale.header("www-authenticate"));
    assertEquals(400, oidc("GET", "/oidc/1/userinfo", "Authorization: Bearer\r\n", null).status());

    // Introspection authenticates with dashboard user credentials: alice sees the new token active
    // and the replaced one inactive, and bob gets unauthorized_client.
    String introspect = "token=" + refreshed.getString("access_token");
    assertTrue(new JSONObject(oidc("POST", "/oidc/1/introspect", basic("alice", "pw"), introspect).body())
        .getBoolean("active"));
    assertFalse(new JSONObject(oidc("POST", "/oidc/1/introspect", basic("alice", "pw"),
        "token=" + tokens.getString("access_token")).body()).getBoolean("active"));
    assertEquals("unauthorized_client", new JSONObject(oidc("POST", "/oidc/1/introspect", basic("bob", "pw"), introspect)
        .body()).getString("error"));
  }

  @Test
  void clientCredentialsOfTheClientsAllowedUser() throws Exception {
    // The credentials are alice's user name and password, sent in the form; the token's subject is
    // the client 'app', exp minus iat equals expires_in, and no refresh token is issued.
    JSONObject tokens = token("grant_type=client_credentials&client_id=alice&client_secret=pw", "");
    assertEquals(200, tokens.getInt("status"), tokens.toString());
    JSONObject claims = verify(tokens.getString("access_token"));
    assertEquals("app", claims.getString("sub"));
    assertEquals(tokens.getLong("expires_in"), claims.getLong("exp") - claims.getLong("iat"));
    assertFalse(tokens.has("refresh_token"));
    assertEquals("unauthorized_client",
        token("grant_type=client_credentials&client_id=bob&client_secret=pw", "").getString("error"));
  }

  @Test
  void cancelRedirectsTheErrorToTheClient() throws Exception {
    // Cancelling with the authorize session cookie sends the client access_denied with the
    // original state.
    String cookie = authorize("app", CB);
    Answer cancel = oidc("GET", "/oidc/1/authorize-cancel", "Cookie: " + cookie + "\r\n", null);
    assertEquals(303, cancel.status());
    assertEquals(CB + "?error=access_denied&state=st1", cancel.header("location"));
  }

  @Test
  void tokensOnlyForEnabledLdapAccounts() throws Exception {
    // Codes are issued for both accounts because the log-in succeeds alike; only the token request
    // tells them apart by their directory entries.
    String form = "grant_type=authorization_code&redirect_uri=" + LDAP_CB + "&code=";
    JSONObject disabled = token(form + code("ldapapp", LDAP_CB, "bob"), basic("ldapapp", "ldapsecret"));
    assertEquals("access_denied", disabled.getString("error"));
    JSONObject enabled = token(form + code("ldapapp", LDAP_CB, "alice"), basic("ldapapp", "ldapsecret"));
    assertNotNull(enabled.optString("access_token", null), enabled.toString());
  }

  @Test
  void endSessionHasItsOwnLicenceCheck() throws Exception {
    String cookie = authorize("app", CB);
    Answer a = oidc("GET", "/oidc/1/logout?post_logout_redirect_uri=" + CB, "Cookie: " + cookie + "\r\n", null);
    // Status 0: the dispatch writes no answer for logout, and the session from authorize still
    // exists afterwards.
    assertEquals(0, a.status());
    assertNotNull(RequestContext.getInstance().findSession(cookie.split("=")[1]));
  }
}
