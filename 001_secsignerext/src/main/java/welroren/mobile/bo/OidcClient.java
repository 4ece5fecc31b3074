package welroren.mobile.bo;

/**
 * A registered OpenID Connect client (table OidcClient): its id and secret, the redirect URI it
 * must name, the dashboard user allowed to use the client credentials and introspection, and the
 * LDAP directory whose accounts are checked before tokens are issued (null for none).
 */
public class OidcClient {

  private final Long id;
  private final String clientId;
  private final String clientSecret;
  private final String redirectUri;
  private final Long allowedUserId;
  private final Long ldapConnectorId;

  public OidcClient(Long id, String clientId, String clientSecret, String redirectUri, Long allowedUserId,
      Long ldapConnectorId) {
    this.id = id;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.redirectUri = redirectUri;
    this.allowedUserId = allowedUserId;
    this.ldapConnectorId = ldapConnectorId;
  }

  public Long getId() {
    return id;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public Long getAllowedUserId() {
    return allowedUserId;
  }

  public Long getLdapConnectorId() {
    return ldapConnectorId;
  }
}
