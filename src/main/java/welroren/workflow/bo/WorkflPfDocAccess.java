package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Whether a document may be viewed and signed in a portfolio step (table WorkflPfDocAccess); a
 * document without a row may be both.
 */
public class WorkflPfDocAccess extends BusinessObject {

  private Long workflDocumentId;
  private Long workflPfStepId;
  private Boolean viewable;
  private Boolean signable;

  public void setDocumentId(Long workflDocumentId) {
    this.workflDocumentId = workflDocumentId;
  }

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public Boolean getViewable() {
    return viewable;
  }

  public Boolean getSignable() {
    return signable;
  }
}
