package welroren.secsignerext;

import welroren.mobile.bo.OidcClient;

/**
 * What an OAuth access token grants: the user (its account name, "LDAP GUID"), the name the token
 * shows, the scopes, the LDAP directory that holds the account, the client, and the authorization
 * code it was issued for (null for the client credentials grant).
 */
public class AccessTokenInfo {

  private final String ldapGuid;
  private final String displayName;
  private final String scopes;
  private final Long ldapConnectorId;
  private final OidcClient oidcClient;
  private final boolean displayNameIsAccountName;
  private AuthorizationCode authorizationCode;

  public AccessTokenInfo(String ldapGuid, String displayName, String scopes, Long ldapConnectorId,
      OidcClient oidcClient, boolean displayNameIsAccountName, AuthorizationCode authorizationCode) {
    this.ldapGuid = ldapGuid;
    this.displayName = displayName;
    this.scopes = scopes;
    this.ldapConnectorId = ldapConnectorId;
    this.oidcClient = oidcClient;
    this.displayNameIsAccountName = displayNameIsAccountName;
    this.authorizationCode = authorizationCode;
  }

  public String getLdapGuid() {
    return ldapGuid;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getScopes() {
    return scopes;
  }

  public Long getLdapConnectorId() {
    return ldapConnectorId;
  }

  public OidcClient getOidcClient() {
    return oidcClient;
  }

  public Boolean getDisplayNameIsAccountName() {
    return displayNameIsAccountName;
  }

  public AuthorizationCode getAuthorizationCode() {
    return authorizationCode;
  }

  void setAuthorizationCode(AuthorizationCode authorizationCode) {
    this.authorizationCode = authorizationCode;
  }
}
