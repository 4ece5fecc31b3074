package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A named value of a portfolio approval (table WorkflApprovData).
 */
public class WorkflApprovData extends BusinessObject {

  private Long workflPfApprovalId;
  private String name;
  private String value;

  // --- refusal and invalidation

  public void setApprovalId(Long workflPfApprovalId) {
    this.workflPfApprovalId = workflPfApprovalId;
  }

  /** The value's name. */
  public void setKey(String name) {
    this.name = name;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
