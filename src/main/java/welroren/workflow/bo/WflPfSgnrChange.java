/*
 * Records a snapshot of a step signer's data through setters only, since the class has no getters.
 * Most fields match WflPfStepSigner's getters by name and type, such as getUserIdId,
 * getUserGroupId, getDirectoryGroupId, getPolicy, getSecSignId, getSignerOrder and
 * getSignatureLevel. A snapshot is filled by copying those values one by one.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A snapshot of a step signer's data before or after a change (table WflPfSgnrChange).
 */
public class WflPfSgnrChange extends BusinessObject {

  private Long userIdId;
  private Long userGroupId;
  private Long directoryGroupId;
  /**
   * Takes the same Integer policy code that WflPfStepSigner.getPolicy returns (see
   * SignerMailPolicy).
   */
  private Integer policy;
  private String email;
  private String secSignId;
  private String name;
  private Long signerOrder;
  private Integer signerRole;
  /**
   * These flags are Boolean objects, so a null flag from the signer is kept as null, unlike
   * WflPfStepSigner.isPreferred, which turns null into false.
   */
  private Boolean mustSign;
  private Boolean readOnly;
  private Boolean external;
  private Boolean optional;
  private Integer signatureType;
  private Integer signatureLevel;
  private Long stepSignerId;
  private Long workflPfStepId;
  private Long prevChangeId;
  /**
   * WflPfStepSigner has no matching fields for changedBy, changeDate and archived, so the caller
   * must set them separately from the signer copy.
   */
  private Long changedBy;
  private Date changeDate;
  private Boolean archived;

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public void setUserGroupId(Long userGroupId) {
    this.userGroupId = userGroupId;
  }

  public void setDirectoryGroupId(Long directoryGroupId) {
    this.directoryGroupId = directoryGroupId;
  }

  public void setPolicy(Integer policy) {
    this.policy = policy;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setSecSignId(String secSignId) {
    this.secSignId = secSignId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setSignerOrder(Long signerOrder) {
    this.signerOrder = signerOrder;
  }

  public void setSignerRole(Integer signerRole) {
    this.signerRole = signerRole;
  }

  public void setMustSign(Boolean mustSign) {
    this.mustSign = mustSign;
  }

  public void setReadOnly(Boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void setExternal(Boolean external) {
    this.external = external;
  }

  public void setOptional(Boolean optional) {
    this.optional = optional;
  }

  public void setSignatureType(Integer signatureType) {
    this.signatureType = signatureType;
  }

  public void setSignatureLevel(Integer signatureLevel) {
    this.signatureLevel = signatureLevel;
  }

  public void setStepSignerId(Long stepSignerId) {
    this.stepSignerId = stepSignerId;
  }

  public void setWorkflPfStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public void setPrevChangeId(Long prevChangeId) {
    this.prevChangeId = prevChangeId;
  }

  public void setChangedBy(Long changedBy) {
    this.changedBy = changedBy;
  }

  public void setChangeDate(Date changeDate) {
    this.changeDate = changeDate;
  }

  public void setArchived(Boolean archived) {
    this.archived = archived;
  }
}
