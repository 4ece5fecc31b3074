/*
 * Records one history entry of a signature process as fields filled through setters. Only signerId
 * can be read back here. clone is public and defers to the superclass's clone.
 */
package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * One use of a signature process for one document (table RemoteSigHstry): who (signer or user
 * name), when, from where, in which phase (1 started, 2 finished) of which remote process with which
 * provider type, for which portfolio step and document.
 */
public class RemoteSigHstry extends BusinessObject implements Cloneable {

  private Long signerId;
  private String userName;
  private Long orgId;
  private String remoteProcessId;
  private Long providerType;
  private Long phase;
  /**
   * Filled by setDate, not by a setter named after the field.
   */
  private Date useDate;
  private String hostAddress;
  private String clientInfo;
  /**
   * The number fields are boxed, so any field never set stays null rather than zero.
   */
  private Integer attempts;
  private Long portfolioId;
  private Long stepId;
  private Long itemId;
  private String documentName;

  public void setSignerId(Long signerId) {
    this.signerId = signerId;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setRemoteProcessId(String remoteProcessId) {
    this.remoteProcessId = remoteProcessId;
  }

  public void setProviderType(Long providerType) {
    this.providerType = providerType;
  }

  public void setPhase(Long phase) {
    this.phase = phase;
  }

  public void setHostAddress(String hostAddress) {
    this.hostAddress = hostAddress;
  }

  public void setClientInfo(String clientInfo) {
    this.clientInfo = clientInfo;
  }

  public void setAttempts(Integer attempts) {
    this.attempts = attempts;
  }

  public void setPortfolioId(Long portfolioId) {
    this.portfolioId = portfolioId;
  }

  public void setStepId(Long stepId) {
    this.stepId = stepId;
  }

  public void setItemId(Long itemId) {
    this.itemId = itemId;
  }

  public void setDocumentName(String documentName) {
    this.documentName = documentName;
  }

  public Long getSignerId() {
    return signerId;
  }

  /**
   * Stores the given Date itself, not a copy, so later changes to that Date show up here.
   */
  public void setDate(Date date) {
    this.useDate = date;
  }

  /**
   * Makes clone callable from other classes. If the call reaches Object.clone, the Cloneable
   * marker on this class lets it copy instead of throwing, and the copy shares its Date and other
   * field objects with this entry.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
