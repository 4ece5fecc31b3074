/*
 * Holds one history row of a portfolio action as a flat set of boxed fields that callers fill one
 * by one through setters; the class reads back only three of them, the portfolio id, the action id
 * as event code and the signature type. The fields fall into groups: the portfolio with its name,
 * status, owner and creation time, the step and action, free-text details, the ids of the step and
 * signer change rows before and after the action, the session and user who acted, the step's
 * signer, and the next and previous steps' signers. Because every field is a wrapper type, any
 * field whose setter is never called stays null.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A history row of a portfolio action (table WorkflowHistory): the portfolio and step, the action,
 * who did it from where, the step's signer, the next and previous signers as the protection
 * configuration allows, and the step and signer change rows of the action.
 */
public class WorkflowHistory extends BusinessObject {

  /**
   * The portfolio's id sits beside its name, status, owner and creation time in the same row, but
   * getPortfolioId is the only one of them this class reads back.
   */
  private Long portfolioId;
  private String portfolioName;
  private Integer portfolioStatus;
  private Long portfolioOwnerId;
  private Date portfolioCreated;
  private Long stepId;
  private Long actionId;
  /**
   * A second step id beside stepId; the step change rows of WrflPfStepChange carry a field of the
   * same name.
   */
  private Long relatedStepId;
  private Long statusCode;
  private String comment;
  private String notes;
  /**
   * Three free-text slots, stored as given, with no fixed meaning in this class.
   */
  private String firstDetail;
  private String secondDetail;
  private String thirdDetail;
  /**
   * Old and new ids come in pairs, one pair for the step change rows and one for the signer change
   * rows, so the row can point at the state before and after the action.
   */
  private Long oldStepChangeId;
  private Long newStepChangeId;
  private Long oldSignerChangeId;
  private Long newSignerChangeId;
  /**
   * Session id, session key and IP address record from where the action came.
   */
  private String sessionId;
  private String sessionKey;
  private String ipAddress;
  /**
   * The acting user's id is kept together with the name, email and mobile phone, so the row
   * carries them itself.
   */
  private Long userId;
  private String userName;
  private String firstName;
  private String lastName;
  private String email;
  private String mobilePhone;
  /**
   * The SecSignIdUse id and its date are stored as a pair.
   */
  private Long secSignIdUseId;
  private Date secSignIdUseDate;
  /**
   * Signer type, order and role are Integers; the four signer flags are Booleans, so each can be
   * true, false or unset.
   */
  private Integer signerType;
  private Integer signerOrder;
  private Integer signerRole;
  private Boolean signerMustSign;
  private Boolean signerReadOnly;
  private Boolean signerExternal;
  private Boolean signerOptional;
  /**
   * The next-step group has nine fields: the step id, the step signer id, the signature type and
   * level, and the signer's name, email, mobile, company and certificate.
   */
  private Long nextStepId;
  private Long nextStepSignerId;
  private Integer nextSignatureType;
  private Integer nextSignatureLevel;
  private String nextSignerName;
  private String nextSignerEmail;
  private String nextSignerMobile;
  private String nextSignerCompany;
  private String nextSignerCertificate;
  /**
   * The previous-step group mirrors the next-step group field for field, with the same nine
   * members.
   */
  private Long prevStepId;
  private Long prevStepSignerId;
  private Integer prevSignatureType;
  private Integer prevSignatureLevel;
  private String prevSignerName;
  private String prevSignerEmail;
  private String prevSignerMobile;
  private String prevSignerCompany;
  private String prevSignerCertificate;
  // --- signature portal statistics
  private Integer signatureType;

  /**
   * Each setter stores its argument as given, null included, with no check or conversion.
   */
  public void setPortfolioId(Long portfolioId) {
    this.portfolioId = portfolioId;
  }

  public void setPortfolioName(String portfolioName) {
    this.portfolioName = portfolioName;
  }

  public void setPortfolioStatus(Integer portfolioStatus) {
    this.portfolioStatus = portfolioStatus;
  }

  public void setPortfolioOwnerId(Long portfolioOwnerId) {
    this.portfolioOwnerId = portfolioOwnerId;
  }

  /**
   * The Date is stored by reference, so a caller that later changes the same Date object changes
   * this row too.
   */
  public void setPortfolioCreated(Date portfolioCreated) {
    this.portfolioCreated = portfolioCreated;
  }

  public void setStepId(Long stepId) {
    this.stepId = stepId;
  }

  public void setActionId(Long actionId) {
    this.actionId = actionId;
  }

  public void setRelatedStepId(Long relatedStepId) {
    this.relatedStepId = relatedStepId;
  }

  public void setStatusCode(Long statusCode) {
    this.statusCode = statusCode;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public void setFirstDetail(String firstDetail) {
    this.firstDetail = firstDetail;
  }

  public void setSecondDetail(String secondDetail) {
    this.secondDetail = secondDetail;
  }

  public void setThirdDetail(String thirdDetail) {
    this.thirdDetail = thirdDetail;
  }

  public void setOldStepChangeId(Long oldStepChangeId) {
    this.oldStepChangeId = oldStepChangeId;
  }

  public void setNewStepChangeId(Long newStepChangeId) {
    this.newStepChangeId = newStepChangeId;
  }

  public void setOldSignerChangeId(Long oldSignerChangeId) {
    this.oldSignerChangeId = oldSignerChangeId;
  }

  public void setNewSignerChangeId(Long newSignerChangeId) {
    this.newSignerChangeId = newSignerChangeId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setMobilePhone(String mobilePhone) {
    this.mobilePhone = mobilePhone;
  }

  public void setSecSignIdUseId(Long secSignIdUseId) {
    this.secSignIdUseId = secSignIdUseId;
  }

  public void setSecSignIdUseDate(Date secSignIdUseDate) {
    this.secSignIdUseDate = secSignIdUseDate;
  }

  public void setSignerType(Integer signerType) {
    this.signerType = signerType;
  }

  public void setSignerOrder(Integer signerOrder) {
    this.signerOrder = signerOrder;
  }

  public void setSignerRole(Integer signerRole) {
    this.signerRole = signerRole;
  }

  public void setSignerMustSign(Boolean signerMustSign) {
    this.signerMustSign = signerMustSign;
  }

  public void setSignerReadOnly(Boolean signerReadOnly) {
    this.signerReadOnly = signerReadOnly;
  }

  public void setSignerExternal(Boolean signerExternal) {
    this.signerExternal = signerExternal;
  }

  public void setSignerOptional(Boolean signerOptional) {
    this.signerOptional = signerOptional;
  }

  public void setNextStepId(Long nextStepId) {
    this.nextStepId = nextStepId;
  }

  public void setNextStepSignerId(Long nextStepSignerId) {
    this.nextStepSignerId = nextStepSignerId;
  }

  public void setNextSignatureType(Integer nextSignatureType) {
    this.nextSignatureType = nextSignatureType;
  }

  public void setNextSignatureLevel(Integer nextSignatureLevel) {
    this.nextSignatureLevel = nextSignatureLevel;
  }

  public void setNextSignerName(String nextSignerName) {
    this.nextSignerName = nextSignerName;
  }

  public void setNextSignerEmail(String nextSignerEmail) {
    this.nextSignerEmail = nextSignerEmail;
  }

  public void setNextSignerMobile(String nextSignerMobile) {
    this.nextSignerMobile = nextSignerMobile;
  }

  public void setNextSignerCompany(String nextSignerCompany) {
    this.nextSignerCompany = nextSignerCompany;
  }

  public void setNextSignerCertificate(String nextSignerCertificate) {
    this.nextSignerCertificate = nextSignerCertificate;
  }

  public void setPrevStepId(Long prevStepId) {
    this.prevStepId = prevStepId;
  }

  public void setPrevStepSignerId(Long prevStepSignerId) {
    this.prevStepSignerId = prevStepSignerId;
  }

  public void setPrevSignatureType(Integer prevSignatureType) {
    this.prevSignatureType = prevSignatureType;
  }

  public void setPrevSignatureLevel(Integer prevSignatureLevel) {
    this.prevSignatureLevel = prevSignatureLevel;
  }

  public void setPrevSignerName(String prevSignerName) {
    this.prevSignerName = prevSignerName;
  }

  public void setPrevSignerEmail(String prevSignerEmail) {
    this.prevSignerEmail = prevSignerEmail;
  }

  public void setPrevSignerMobile(String prevSignerMobile) {
    this.prevSignerMobile = prevSignerMobile;
  }

  public void setPrevSignerCompany(String prevSignerCompany) {
    this.prevSignerCompany = prevSignerCompany;
  }

  public void setPrevSignerCertificate(String prevSignerCertificate) {
    this.prevSignerCertificate = prevSignerCertificate;
  }

  // --- signature portal statistics

  public Long getPortfolioId() {
    return portfolioId;
  }

  /** The event: the id of the action recorded (20 a signature). */
  public Long getEventCode() {
    // The event code is not a separate field: it is the action id, so setActionId sets both at
    // once.
    return actionId;
  }

  /** The type of the signature of a signature event. */
  public Integer getSignatureType() {
    // Returns the signatureType field as it stands, which is null when nothing has set it.
    return signatureType;
  }
}
