package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signer of a portfolio step (table WflPfStepSigner): a user, a SecSign ID, an external email,
 * a user group or a directory group, as its policy (see SignerMailPolicy) tells. The signer lists
 * match it by its kind (1 user or external name, 2 group) and whether it is active; the mails use
 * its names, external, override and group addresses, its mail texts and options.
 */
public class WflPfStepSigner extends BusinessObject {

  private Long workflPfStepId;
  private Long workflPortfolioId;
  private Long userId;
  private Long userGroupId;
  private Long genericUserGroupId;
  private Integer policy;
  private String email;
  private Boolean preferred;
  private String extUserName;
  private String name;
  private String extSignerSecret;
  private Long signerOrder;
  private Integer signerRole;
  private Boolean mustSign;
  private Boolean readOnly;
  private Boolean external;
  private Boolean optional;
  private Integer signatureType;
  private Integer signatureLevel;
  // --- portfolio lists and mails
  private Long signerKind;
  private Boolean active;
  private String externalEmail;
  private String overrideEmail;
  private String extUserGroup;
  private String title;
  private String firstName;
  private String lastName;
  private String mobilePhoneNr;
  private Boolean groupSignature;
  private Boolean informSignerAtEnd;
  private Boolean notifyExternal;
  private String mailTitle;
  private String mailNote;
  private String mailReference;
  private Boolean placeholder;
  // --- the external signer's wizard: the template step a signer is set in
  private Long workflowStepId;

  public Long getPfStepId() {
    return workflPfStepId;
  }

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getUserIdId() {
    return userId;
  }

  public Long getUserGroupId() {
    return userGroupId;
  }

  public Long getDirectoryGroupId() {
    return genericUserGroupId;
  }

  public Integer getPolicy() {
    return policy;
  }

  public void setPolicy(Integer policy) {
    this.policy = policy;
  }

  public String getEmail() {
    return email;
  }

  public boolean isPreferred() {
    return Boolean.TRUE.equals(preferred);
  }

  public String getSecSignId() {
    return extUserName;
  }

  public String getName() {
    return name;
  }

  public String getExtSignerSecret() {
    return extSignerSecret;
  }

  public void setExtSignerSecret(String extSignerSecret) {
    this.extSignerSecret = extSignerSecret;
  }

  public Long getSignerOrder() {
    return signerOrder;
  }

  public Integer getSignerRole() {
    return signerRole;
  }

  public Boolean getMustSign() {
    return mustSign;
  }

  public Boolean getReadOnly() {
    return readOnly;
  }

  public Boolean getExternal() {
    return external;
  }

  public Boolean getOptional() {
    return optional;
  }

  public Integer getSignatureType() {
    return signatureType;
  }

  public Integer getSignatureLevel() {
    return signatureLevel;
  }

  // --- portfolio lists and mails

  public Long getStepId() {
    return workflPfStepId;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public void setUserGroupId(Long userGroupId) {
    this.userGroupId = userGroupId;
  }

  public Long getGenericUserGroupId() {
    return genericUserGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId) {
    this.genericUserGroupId = genericUserGroupId;
  }

  /** The policy (see SignerMailPolicy). */
  public Integer getSignerType() {
    return policy;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  /** The SecSign ID (user name) of the signer. */
  public String getSecSignIdName() {
    return extUserName;
  }

  public void setExtUserName(String extUserName) {
    this.extUserName = extUserName;
  }

  public void setSignerKind(Long signerKind) {
    this.signerKind = signerKind;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public String getExternalEmail() {
    return externalEmail;
  }

  public String getOverrideEmailAddress() {
    return overrideEmail;
  }

  public String getExtUserGroup() {
    return extUserGroup;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getMobilePhoneNr() {
    return mobilePhoneNr;
  }

  public void setMobilePhoneNr(String mobilePhoneNr) {
    this.mobilePhoneNr = mobilePhoneNr;
  }

  public Boolean isGroupSignature() {
    return groupSignature;
  }

  public Boolean getInformSignerAtEnd() {
    return informSignerAtEnd;
  }

  public Boolean getNotifyExternal() {
    return notifyExternal;
  }

  public String getMailTitle() {
    return mailTitle;
  }

  public String getMailNote() {
    return mailNote;
  }

  public String getMailReference() {
    return mailReference;
  }

  /** True for a signer that stands for one still to be set. */
  public boolean hasPlaceholder() {
    return Boolean.TRUE.equals(placeholder);
  }

  /** The name (else the SecSign ID, else the id) of the signer, with its email address if asked. */
  public String toDisplayString(boolean withEmail) {
    String shown = name != null ? name : extUserName != null ? extUserName : "#" + getId();
    return withEmail && email != null ? shown + " <" + email + ">" : shown;
  }

  @Override
  public String toString() {
    return toDisplayString(true);
  }

  // --- signature portal statistics

  public Long getPortfolioId() {
    return workflPortfolioId;
  }

  public void setWorkflowStepId(Long workflowStepId) {
    this.workflowStepId = workflowStepId;
  }
}
