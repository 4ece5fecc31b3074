package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

import welroren.mobile.bo.OidcClient;

/**
 * Issues the OpenID Connect access tokens (which also serve as ID tokens): JWTs signed RS256 with
 * the key of the {@link TokenManager}. They carry the user's claims for the client (table
 * OidcUserClaim).
 */
public class TokenIssuer {

  /** The tokens belong to the client, so the context and actor are not kept. */
  public TokenIssuer(RequestContext context, ServiceFactory actor) {
  }

  /**
   * The client whose allowed user the dashboard user is (client credentials grant); error
   * unauthorized_client without user or client.
   */
  public OidcClient getClientOfUser(Long userId, Connection conn) throws OAuthRequestException {
    if (userId == null) {
      throw new OAuthRequestException("The client credentials grant needs the credentials of a dashboard user.", 2);
    }
    try {
      return new OidcClientDao(RequestContext.getInstance(), null).findByAllowedUserId(userId, conn);
    } catch (SQLException | WorkflowException e) {
      throw new OAuthRequestException("No OpenID Connect client allows the user " + userId + ": " + e.getMessage(), 2);
    }
  }

  /** The claims stored for the SecSign ID of the realm at the client. */
  public static UserClaim[] getUserClaims(OidcClient client, String secSignId, Long realmId, Connection conn)
      throws WorkflowException, ApiException {
    if (secSignId == null) {
      throw new ApiException("The token names no user.", 400);
    }
    List<UserClaim> claims = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement("SELECT Name, ClaimValue FROM OidcUserClaim"
        + " WHERE ClientId = ? AND RealmId = ? AND SecSignId = ? ORDER BY Name")) {
      ps.setLong(1, client.getId());
      ps.setObject(2, realmId);
      ps.setString(3, secSignId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          claims.add(new UserClaim(rs.getString(1), rs.getString(2)));
        }
      }
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the claims of '" + secSignId + "': " + e.getMessage(), e);
    }
    return claims.toArray(new UserClaim[0]);
  }

  /**
   * A signed token: issuer (the realm's token endpoint), subject (the display name), audience (the
   * client id), expiry (the access token lifetime, at most the end of the authorization), scope,
   * the SecSign ID's profile and the user's claims.
   *
   * @param expires the end of the authorization (epoch milliseconds); one not after now (the
   *        client_credentials grant, which the handler gives the time of the request) sets no end
   * @param profile the JSON of the SecSign ID's devices and profile
   */
  public static String createAccessToken(String ldapGuid, Long realmId, Boolean displayNameIsAccountName,
      String displayName, long expires, OidcClient client, String scopes, String profile, Connection conn)
      throws OAuthRequestException {
    TokenManager manager = TokenManager.getInstance();
    long now = System.currentTimeMillis() / 1000;
    JSONObject claims = new JSONObject();
    try {
      if (ldapGuid != null) {
        for (UserClaim claim : getUserClaims(client, ldapGuid, realmId, conn)) {
          claims.put(claim.getName(), claim.getValue());
        }
      }
    } catch (WorkflowException | ApiException e) {
      throw new OAuthRequestException("Cannot read the claims of '" + ldapGuid + "': " + e.getMessage(), 6);
    }
    claims.put("iss", TokenManager.getTokenEndpointUrl(realmId)).put("sub", displayName)
        .put("aud", client.getClientId()).put("iat", now)
        .put("exp", expires / 1000 > now ? Math.min(now + manager.getAccessTokenLifetime(), expires / 1000)
            : now + manager.getAccessTokenLifetime())
        .put("jti", TokenManager.toUrlSafe(Base64Codec.encode(TokenManager.randomBytes(12))))
        .put("scope", scopes).put("profile", new JSONObject(profile));
    if (Boolean.TRUE.equals(displayNameIsAccountName)) {
      claims.put("preferred_username", displayName);
    }
    JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT").put("kid", manager.getKeyId());
    String signed = base64Url(header.toString()) + "." + base64Url(claims.toString());
    try {
      return signed + "." + Base64.getUrlEncoder().withoutPadding()
          .encodeToString(manager.getSigner().sign(signed.getBytes(StandardCharsets.US_ASCII)));
    } catch (GeneralSecurityException e) {
      throw new OAuthRequestException("Cannot sign the token: " + e.getMessage(), 6);
    }
  }

  private static String base64Url(String json) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }
}
