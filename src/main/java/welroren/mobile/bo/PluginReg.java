/*
 * Carries one plugin registration as plain fields, each with a getter and a setter, with no checks
 * and no derived values; idColumn gives its key column name to the BusinessObject superclass.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A plugin registration (table PluginReg): the PIN account that a plugin of a site uses, and
 * where and when it registered.
 */
public class PluginReg extends BusinessObject {

  /**
   * The id fields are boxed Longs, so null means not set rather than zero.
   */
  private Long pinId;
  private Long secSignIdId;
  private String email;
  private String pluginName;
  private String siteName;
  /**
   * The URL and the remote address are stored as given; no format check is made on either.
   */
  private String url;
  private Long pluginType;
  private String remoteIp;
  /**
   * The three dates are stored and returned as the very Date objects passed in, not copies, so
   * changing such a Date later also changes this registration.
   */
  private Date siteAccess;
  private Date lastAccess;
  private Date lastModified;

  /** The id column of table PluginReg. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public Long getPinId() {
    return pinId;
  }

  public void setPinId(Long pinId) {
    this.pinId = pinId;
  }

  public Long getSecSignIdId() {
    return secSignIdId;
  }

  public void setSecSignIdId(Long secSignIdId) {
    this.secSignIdId = secSignIdId;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPluginName() {
    return pluginName;
  }

  public void setPluginName(String pluginName) {
    this.pluginName = pluginName;
  }

  public String getSiteName() {
    return siteName;
  }

  public void setSiteName(String siteName) {
    this.siteName = siteName;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Long getPluginType() {
    return pluginType;
  }

  public void setPluginType(Long pluginType) {
    this.pluginType = pluginType;
  }

  public String getRemoteIp() {
    return remoteIp;
  }

  public void setRemoteIp(String remoteIp) {
    this.remoteIp = remoteIp;
  }

  public Date getSiteAccess() {
    return siteAccess;
  }

  public void setSiteAccess(Date siteAccess) {
    this.siteAccess = siteAccess;
  }

  public Date getLastAccess() {
    return lastAccess;
  }

  public void setLastAccess(Date lastAccess) {
    this.lastAccess = lastAccess;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }
}
