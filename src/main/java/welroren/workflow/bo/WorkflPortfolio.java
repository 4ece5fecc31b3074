package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.PortfolioNameExtractor;
import welroren.secsignerext.PortfolioStatusText;

/**
 * A workflow portfolio (table WorkflPortfolio): its status, current step, order of the steps and
 * note; the organisation, who created, started, changed and locked it, its state (see
 * PortfolioStatusText), status message, context, collection and configuration, and its options.
 * The users it was found managed or observed by, and its current step, are kept with it, not stored.
 */
public class WorkflPortfolio extends BusinessObject implements PortfolioNameExtractor {

  private Integer statusId;
  private Long workflPfStepId;
  private Long workflowId;
  private String name;
  private Boolean ordered;
  private Boolean uriMultiUse;
  private Long ownerId;
  private Date created;
  private String comment;
  private String note;
  private Long noteAuthor;
  private Date noteDate;
  // --- portfolio lists and mails
  private Long orgId;
  private Long createdBy;
  private Long startedBy;
  private String startedByName;
  private Date startedDate;
  private Long modifiedBy;
  private Date modifiedDate;
  private Long lockedBy;
  private Integer portfolioState;
  private String portfolioStatusMsg;
  private Long contextId;
  private Long collectionId;
  private Long configId;
  private Boolean directSignature;
  private Boolean sendOnFinish;
  private Boolean stopInactiveReminders;
  // --- resubmission of refused portfolios (WorkflowPortfolioPage)
  private String refuseInfo;
  private Long oldPortfolioId;
  private transient java.util.Set<String> permissions = new java.util.HashSet<>();
  private Long resubmissionId;
  private transient Long managedBy;
  private transient Long observedBy;
  private transient WorkflPfStep currentStep;
  // --- signature portal
  private Boolean changeSigPos;
  private String signerIdentifier;
  private transient Integer stepCount;
  // --- the signing services (RemoteSignatureService.setSignatureInfo)
  private transient java.util.Map<String, Object> attributes = new java.util.HashMap<>();
  private transient String tan;

  public Integer getStatus() {
    return statusId;
  }

  public Long getWorkflowPortfolioStepId() {
    return workflPfStepId;
  }

  public Long getWorkflowId() {
    return workflowId;
  }

  public String getName() {
    return name;
  }

  public Boolean isOrdered() {
    return ordered;
  }

  public Boolean isUriMultiUse() {
    return uriMultiUse;
  }

  public Long getOwnerId() {
    return ownerId;
  }

  public Date getCreated() {
    return created;
  }

  public String getComment() {
    return comment;
  }

  public String getNote() {
    return note;
  }

  public Long getNoteAuthor() {
    return noteAuthor;
  }

  public Date getNoteDate() {
    return noteDate;
  }

  // --- portfolio lists and mails

  public void setStatusId(Integer statusId) {
    this.statusId = statusId;
  }

  /** The current step's id. */
  public Long getCurrentStepId() {
    return workflPfStepId;
  }

  public void setCurrentStepId(Long currentStepId) {
    this.workflPfStepId = currentStepId;
  }

  public void setWorkflowId(Long workflowId) {
    this.workflowId = workflowId;
  }

  public void setOrdered(Boolean ordered) {
    this.ordered = ordered;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }

  public Long getStartedBy() {
    return startedBy;
  }

  /** The user who started the portfolio. */
  public Long getStarterId() {
    return startedBy;
  }

  public void setStartedBy(Long startedBy) {
    this.startedBy = startedBy;
  }

  public String getStartedByName() {
    return startedByName;
  }

  public Date getStartedDate() {
    return startedDate;
  }

  public void setStartedDate(Date startedDate) {
    this.startedDate = startedDate;
  }

  public Long getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public void setModifiedDate(Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  public Long getLockedBy() {
    return lockedBy;
  }

  public void setPortfolioState(Integer portfolioState) {
    this.portfolioState = portfolioState;
  }

  /** True while the portfolio's state is in progress (see PortfolioStatusText). */
  public boolean isInProgress() {
    return portfolioState != null && portfolioState == PortfolioStatusText.STATE_IN_PROGRESS;
  }

  public void setStatusMessage(String statusMessage) {
    this.portfolioStatusMsg = statusMessage;
  }

  public Long getContextId() {
    return contextId;
  }

  public Long getCollectionId() {
    return collectionId;
  }

  public Long getConfigId() {
    return configId;
  }

  public Boolean isDirectSignature() {
    return directSignature;
  }

  public Boolean getSendOnFinish() {
    return sendOnFinish;
  }

  public Boolean getStopInactiveReminders() {
    return stopInactiveReminders;
  }

  public Long getManagedBy() {
    return managedBy;
  }

  public void setManagedBy(Long managedBy) {
    this.managedBy = managedBy;
  }

  public Long getObservedBy() {
    return observedBy;
  }

  public void setObservedBy(Long observedBy) {
    this.observedBy = observedBy;
  }

  public WorkflPfStep getCurrentStep() {
    return currentStep;
  }

  public void setCurrentStep(WorkflPfStep currentStep) {
    this.currentStep = currentStep;
  }

  // --- resubmission of refused portfolios (WorkflowPortfolioPage)

  /** Why it was refused: "document id#|page#|reason". */
  public String getRefuseInfo() {
    return refuseInfo;
  }

  public void setRefuseInfo(String refuseInfo) {
    this.refuseInfo = refuseInfo;
  }

  /** The refused portfolio this one resubmits, null for none. */
  public Long getOldPortfolioId() {
    return oldPortfolioId;
  }

  public void setOldPortfolioId(Long oldPortfolioId) {
    this.oldPortfolioId = oldPortfolioId;
  }

  /** True when the session was found to hold the right on this portfolio (see addPermission). */
  public boolean hasPermission(String permission) {
    return permissions.contains(permission);
  }

  public void addPermission(String permission) {
    permissions.add(permission);
  }

  // --- refusal and invalidation

  public Date getModifiedDate() {
    return modifiedDate;
  }

  /** The id of the resubmission the portfolio was made by; null for a first portfolio. */
  public Long getResubmissionId() {
    return resubmissionId;
  }

  public void setResubmissionId(Long resubmissionId) {
    this.resubmissionId = resubmissionId;
  }

  // --- signature portal

  public void setOwnerId(Long ownerId) {
    this.ownerId = ownerId;
  }

  public void setCreatedAt(Date created) {
    this.created = created;
  }

  /** The number of steps; not stored. */
  public void setStepCount(Integer stepCount) {
    this.stepCount = stepCount;
  }

  /** Makes a query read only the id and the columns set in the selection. */
  public void setSelection(WorkflPortfolio selection) {
    selection.setId(0L);
    setSortPrototype(selection);
    prepareForListing();
  }

  /** True when the signers may change where their signatures are placed. */
  public boolean canChangeSigPos() {
    return Boolean.TRUE.equals(changeSigPos);
  }

  /** The text that names the sender to the signers; null for the starter's name. */
  public String getSignerIdentifier() {
    return signerIdentifier;
  }

  // --- the signing services (RemoteSignatureService.setSignatureInfo)

  /** The attributes noted in the PDF documents signed in the portfolio; the map is the object's own. */
  public java.util.Map<String, Object> getAttributes() {
    return attributes;
  }

  /**
   * The transaction number noted in the PDF documents signed in the portfolio: eight random digits,
   * made when first asked for and kept with the object, so that the documents signed together note
   * the same number.
   */
  public String getTan() {
    if (tan == null) {
      tan = String.format("%08d", welroren.secsignerext.RequestContext.getRandom().nextInt(100_000_000));
    }
    return tan;
  }
}
