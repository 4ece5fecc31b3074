package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A named value of a portfolio approval (table WorkflApprovData).
 */
public class WorkflApprovData extends BusinessObject {

  private Long workflPfApprovalId;
  private String name;
  private String value;
}
