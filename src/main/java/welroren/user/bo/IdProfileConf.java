/*
 * Holds one organisation's profile configuration as a plain bean on BusinessObject. Five Boolean
 * flags choose which profile fields an ID's profile holds, and two integers place first and last
 * name in the displayed name. orgId, dateChanged and modifiedBy are carried alongside them.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * The profile configuration of an organisation (table IdProfileConf): which profile fields a
 * SecSign ID's profile holds, and the positions of first and last name in the displayed name.
 */
public class IdProfileConf extends BusinessObject {

  private Long orgId;
  private Date dateChanged;
  private Long modifiedBy;
  /**
   * The flags are Boolean objects, so each may be null as well as true or false, and the getters
   * return them unchanged, so callers must handle null.
   */
  private Boolean title;
  private Boolean firstName;
  private Boolean lastName;
  private Boolean emailAddress;
  private Boolean birthDate;
  /**
   * Positions of first and last name in the displayed name; no range, order or distinctness is
   * checked here.
   */
  private Integer indexFirstName;
  private Integer indexLastName;

  /** Table IdProfileConf has no id column. */
  @Override
  public String idColumn() {
    return null;
  }

  /** Sets every profile field on. */
  public void setAllFieldsTrue() {
    // One chained assignment gives title, firstName, lastName, emailAddress and birthDate the same
    // Boolean.TRUE. orgId, the change fields and both name indexes keep their values.
    title = firstName = lastName = emailAddress = birthDate = Boolean.TRUE;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Date getDateChanged() {
    return dateChanged;
  }

  public void setDateChanged(Date dateChanged) {
    this.dateChanged = dateChanged;
  }

  public Long getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public Boolean getTitle() {
    return title;
  }

  public void setTitle(Boolean title) {
    this.title = title;
  }

  public Boolean getFirstName() {
    return firstName;
  }

  public void setFirstName(Boolean firstName) {
    this.firstName = firstName;
  }

  public Boolean getLastName() {
    return lastName;
  }

  public void setLastName(Boolean lastName) {
    this.lastName = lastName;
  }

  public Boolean getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(Boolean emailAddress) {
    this.emailAddress = emailAddress;
  }

  public Boolean getBirthDate() {
    return birthDate;
  }

  public void setBirthDate(Boolean birthDate) {
    this.birthDate = birthDate;
  }

  public Integer getIndexFirstName() {
    return indexFirstName;
  }

  public void setIndexFirstName(Integer indexFirstName) {
    this.indexFirstName = indexFirstName;
  }

  public Integer getIndexLastName() {
    return indexLastName;
  }

  public void setIndexLastName(Integer indexLastName) {
    this.indexLastName = indexLastName;
  }
}
