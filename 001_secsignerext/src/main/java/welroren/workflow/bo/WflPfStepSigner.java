package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signer of a portfolio step (table WflPfStepSigner): a user, a SecSign ID, an external email,
 * a user group or a directory group, as its policy (see SignerMailPolicy) tells.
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
}
