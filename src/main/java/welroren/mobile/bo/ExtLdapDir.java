package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An LDAP directory of an organisation (table ExtLdapDir): its connector type (3 LDAP, 14 LDAP with
 * groups), server, the base and bind DN and password, and the attribute that holds user names.
 */
public class ExtLdapDir extends BusinessObject {

  private Long orgId;
  private Integer dirType;
  private String host;
  private Integer port;
  private String baseDn;
  private String bindDn;
  private String bindPassword;
  private String userNameAttribute;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setDirType(Integer dirType) {
    this.dirType = dirType;
  }

  public String getHost() {
    return host;
  }

  public Integer getPort() {
    return port;
  }

  public String getBaseDn() {
    return baseDn;
  }

  public String getBindDn() {
    return bindDn;
  }

  public String getBindPassword() {
    return bindPassword;
  }

  public String getUserNameAttribute() {
    return userNameAttribute;
  }
}
