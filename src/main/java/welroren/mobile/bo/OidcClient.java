package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A registered OpenID Connect client (table OidcClient): its id and secret, the redirect URI it
 * must name, the dashboard user allowed to use the client credentials and introspection, and the
 * LDAP directory whose accounts are checked before tokens are issued (null for none).
 */
public class OidcClient extends BusinessObject {

  private String clientId;
  private String clientSecret;
  private String redirectUri;
  private Long allowedUserId;
  private Long ldapConnectorId;

  /** The id column of table OidcClient. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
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

  public void setAllowedUserId(Long allowedUserId) {
    this.allowedUserId = allowedUserId;
  }

  public Long getLdapConnectorId() {
    return ldapConnectorId;
  }
}
