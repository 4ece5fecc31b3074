package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import welroren.mobile.bo.OidcClient;

/**
 * The OpenID Connect provider's codes and tokens: authorization codes (table OidcAuthCode) and the
 * issued tokens (table OidcToken, by the SHA-256 of the access and refresh tokens), the signing key
 * and the endpoint URLs of a realm ("oidc.baseUrl"/oidc/&lt;realm id&gt;/&lt;endpoint&gt;). Codes
 * and tokens are read and written in transactions of their own.
 */
public class TokenManager {

  private static final TokenManager instance = new TokenManager();

  private TokenSigner signer;

  private TokenManager() {
  }

  public static TokenManager getInstance() {
    return instance;
  }

  private static PoolSettings settings() {
    return RequestContext.getInstance().getSettings();
  }

  private static String getEndpointUrl(Long realmId, String endpoint) throws OAuthRequestException {
    String base = settings().getOidcBaseUrl();
    if (base == null) {
      throw new OAuthRequestException("The OpenID Connect endpoints have no URL: set oidc.baseUrl.", 6);
    }
    return base + "/oidc/" + realmId + "/" + endpoint;
  }

  public static String getAuthorizationEndpointUrl(Long realmId) throws OAuthRequestException {
    return getEndpointUrl(realmId, "authorize");
  }

  public static String getTokenEndpointUrl(Long realmId) throws OAuthRequestException {
    return getEndpointUrl(realmId, "token");
  }

  public static String getUserInfoEndpointUrl(Long realmId) throws OAuthRequestException {
    return getEndpointUrl(realmId, "userinfo");
  }

  public static String getEndSessionEndpointUrl(Long realmId) throws OAuthRequestException {
    return getEndpointUrl(realmId, "logout");
  }

  public static String getJwksUrl(Long realmId) throws OAuthRequestException {
    return getEndpointUrl(realmId, "jwks");
  }

  /** The signing key of the settings oidc.keyStore, oidc.keyStorePassword and oidc.keyAlias, loaded once. */
  public synchronized TokenSigner getSigner() {
    if (signer == null) {
      String file = settings().getOidcKeyStore();
      if (file == null) {
        throw new IllegalStateException("The OpenID Connect tokens have no signing key: set oidc.keyStore.");
      }
      try {
        signer = TokenSigner.load(file, settings().getOidcKeyStorePassword(), settings().getOidcKeyAlias());
      } catch (IOException | GeneralSecurityException e) {
        throw new IllegalStateException("Cannot read the signing key from '" + file + "': " + e.getMessage(), e);
      }
    }
    return signer;
  }

  /** The "kid" of the signing key: the SHA-256 thumbprint of its certificate. */
  public String getKeyId() {
    return JwkBuilder.thumbprint(getSigner().getCertificate());
  }

  /** Seconds an access token is valid (oidc.accessTokenLifetime). */
  public int getAccessTokenLifetime() {
    return settings().getOidcAccessTokenLifetime();
  }

  /** Seconds an authorization and its refresh tokens are valid (oidc.refreshTokenLifetime). */
  public int getRefreshTokenLifetime() {
    return settings().getOidcRefreshTokenLifetime();
  }

  /** {@link RandomUtil#randomBytes}, under the name the OIDC handler calls. */
  public static byte[] randomBytes(int length) {
    return RandomUtil.randomBytes(length);
  }

  /** Base64 as base64url (RFC 4648 5) without padding. */
  static String toUrlSafe(String base64) {
    return StringUtil.sanitizeTicket(base64);
  }

  private static String hash(String token) {
    Sha256Digest digest = new Sha256Digest();
    digest.update(token.getBytes(StandardCharsets.UTF_8));
    return HexUtil.encode(digest.digest());
  }

  /** Issues a code for the grant to the redirect URI, stored on the caller's connection. */
  AuthorizationCode createAuthorizationCode(AccessTokenInfo grant, String redirectUri, Connection conn)
      throws SQLException {
    String code = toUrlSafe(Base64Codec.encode(randomBytes(18)));
    long expiration = System.currentTimeMillis() + getRefreshTokenLifetime() * 1000L;
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO OidcAuthCode (Code, RedirectUri, Expiration,"
        + " ClientId, LdapGuid, DisplayName, Scopes, LdapConnectorId) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
      ps.setString(1, code);
      ps.setString(2, redirectUri);
      ps.setLong(3, expiration);
      ps.setString(4, grant.getOidcClient().getClientId());
      ps.setString(5, grant.getLdapGuid());
      ps.setString(6, grant.getDisplayName());
      ps.setString(7, grant.getScopes());
      ps.setObject(8, grant.getLdapConnectorId(), Types.BIGINT);
      ps.executeUpdate();
    }
    return new AuthorizationCode(code, redirectUri, expiration, grant);
  }

  /** The code's grant; the code is used up. Error invalid_grant for an unknown, used or expired code or another redirect URI. */
  public AuthorizationCode redeemAuthorizationCode(String code, String redirectUri) throws OAuthRequestException {
    return inTransaction("redeem the authorization code", conn -> {
      AuthorizationCode found = null;
      try (PreparedStatement ps = conn.prepareStatement("SELECT RedirectUri, Expiration, ClientId, LdapGuid,"
          + " DisplayName, Scopes, LdapConnectorId FROM OidcAuthCode WHERE Code = ?")) {
        ps.setString(1, code);
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            found = new AuthorizationCode(code, rs.getString(1), rs.getLong(2), new AccessTokenInfo(rs.getString(4),
                rs.getString(5), rs.getString(6), (Long) rs.getObject(7), client(rs.getString(3), conn), true, null));
          }
        }
      }
      try (PreparedStatement ps = conn.prepareStatement("DELETE FROM OidcAuthCode WHERE Code = ?")) {
        ps.setString(1, code);
        ps.executeUpdate();
      }
      if (found == null || found.getExpiration() < System.currentTimeMillis()
          || !found.getRedirectUri().equals(redirectUri)) {
        throw new OAuthRequestException("The authorization code is unknown, used, expired or was issued to another redirect URI.", 8);
      }
      return found;
    });
  }

  /** Stores the tokens of the grant; the access token is valid for its lifetime, at most to the end of the authorization. */
  public void registerTokens(AccessTokenInfo info, String accessToken, String refreshToken) throws OAuthRequestException {
    long now = System.currentTimeMillis();
    AuthorizationCode code = info.getAuthorizationCode();
    long expiration = now + getAccessTokenLifetime() * 1000L;
    inTransaction("store the tokens", conn -> {
      try (PreparedStatement ps = conn.prepareStatement("INSERT INTO OidcToken (AccessTokenHash, RefreshTokenHash,"
          + " Expiration, RefreshExpiration, CodeExpiration, ClientId, LdapGuid, DisplayName, DisplayNameIsAccountName,"
          + " Scopes, LdapConnectorId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
        ps.setString(1, hash(accessToken));
        ps.setString(2, refreshToken == null ? null : hash(refreshToken));
        ps.setLong(3, code == null ? expiration : Math.min(expiration, code.getExpiration()));
        ps.setObject(4, refreshToken == null ? null : now + getRefreshTokenLifetime() * 1000L, Types.BIGINT);
        ps.setObject(5, code == null ? null : code.getExpiration(), Types.BIGINT);
        ps.setString(6, info.getOidcClient().getClientId());
        ps.setString(7, info.getLdapGuid());
        ps.setString(8, info.getDisplayName());
        ps.setBoolean(9, info.getDisplayNameIsAccountName());
        ps.setString(10, info.getScopes());
        ps.setObject(11, info.getLdapConnectorId(), Types.BIGINT);
        ps.executeUpdate();
      }
      return null;
    });
  }

  /** The grant of a valid access token; error invalid_grant for an unknown or expired one. */
  public AccessTokenInfo validateAccessToken(String accessToken) throws OAuthRequestException {
    return findToken("AccessTokenHash = ? AND Expiration >= ?", accessToken, false);
  }

  /** The grant of a valid refresh token, whose tokens are removed; error invalid_grant for an unknown or expired one. */
  public AccessTokenInfo refreshAccessToken(String refreshToken) throws OAuthRequestException {
    return findToken("RefreshTokenHash = ? AND RefreshExpiration >= ?", refreshToken, true);
  }

  private AccessTokenInfo findToken(String condition, String token, boolean remove) throws OAuthRequestException {
    return inTransaction("read the token", conn -> {
      AccessTokenInfo info = null;
      try (PreparedStatement ps = conn.prepareStatement("SELECT CodeExpiration, ClientId, LdapGuid, DisplayName,"
          + " DisplayNameIsAccountName, Scopes, LdapConnectorId FROM OidcToken WHERE " + condition)) {
        ps.setString(1, hash(token));
        ps.setLong(2, System.currentTimeMillis());
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            info = new AccessTokenInfo(rs.getString(3), rs.getString(4), rs.getString(6), (Long) rs.getObject(7),
                client(rs.getString(2), conn), rs.getBoolean(5), null);
            if (rs.getObject(1) != null) {
              new AuthorizationCode(null, null, rs.getLong(1), info);
            }
          }
        }
      }
      if (info == null) {
        throw new OAuthRequestException("The token is unknown or expired.", 8);
      }
      if (remove) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM OidcToken WHERE " + condition.split(" AND ")[0])) {
          ps.setString(1, hash(token));
          ps.executeUpdate();
        }
      }
      return info;
    });
  }

  /** Removes the tokens of the access token and of the refresh token (null for none). */
  public void removeTokens(AccessTokenInfo info, String accessToken, String refreshToken) throws OAuthRequestException {
    inTransaction("remove the tokens", conn -> {
      try (PreparedStatement ps = conn.prepareStatement(
          "DELETE FROM OidcToken WHERE AccessTokenHash = ? OR RefreshTokenHash = ?")) {
        ps.setString(1, hash(accessToken));
        ps.setString(2, refreshToken == null ? null : hash(refreshToken));
        ps.executeUpdate();
      }
      return null;
    });
  }

  private static OidcClient client(String clientId, Connection conn) throws SQLException, WorkflowException {
    return new OidcClientDao(RequestContext.getInstance(), null).findByClientId(clientId, conn);
  }

  private interface Work<T> {
    T run(Connection conn) throws SQLException, WorkflowException, OAuthRequestException;
  }

  /** Runs the work in a transaction of its own; a database error is error server_error. */
  private static <T> T inTransaction(String what, Work<T> work) throws OAuthRequestException {
    RequestContext ctx = RequestContext.getInstance();
    Connection conn = null;
    try {
      conn = ctx.openConnection();
      T result = work.run(conn);
      ctx.closeConnection(conn);
      conn = null;
      return result;
    } catch (SQLException | WorkflowException e) {
      ctx.rollback(conn, e);
      throw new OAuthRequestException("Cannot " + what + ": " + e.getMessage(), 6);
    } catch (OAuthRequestException e) {
      ctx.rollback(conn, e);
      throw e;
    } finally {
      ctx.closeConnection(conn);
    }
  }
}
