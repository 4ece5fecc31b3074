package welroren.secsignerext;

/**
 * An OAuth authorization code: the redirect URI it was issued to, the end of the authorization it
 * grants (epoch milliseconds; refreshed tokens do not outlive it) and what its tokens grant.
 */
public class AuthorizationCode {

  private final String code;
  private final String redirectUri;
  private final long expiration;
  private final AccessTokenInfo accessTokenInfo;

  /** The code for the grant; the grant is linked back to it. */
  AuthorizationCode(String code, String redirectUri, long expiration, AccessTokenInfo accessTokenInfo) {
    this.code = code;
    this.redirectUri = redirectUri;
    this.expiration = expiration;
    this.accessTokenInfo = accessTokenInfo;
    accessTokenInfo.setAuthorizationCode(this);
  }

  public String getCode() {
    return code;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public long getExpiration() {
    return expiration;
  }

  public AccessTokenInfo getAccessTokenInfo() {
    return accessTokenInfo;
  }
}
