package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.PortfolioAccessEntry;

/**
 * A manager of a portfolio (table WorkflPfManager): a user, a user group or a directory group.
 */
public class WorkflPfManager extends BusinessObject implements PortfolioAccessEntry {

  private Long workflPortfolioId;
  // --- templates (WorkflowTemplateResource): the template whose portfolios it is given to
  private Long workflowId;
  private Long userId;
  private Long userGroupId;
  private Long genericUserGroupId;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  @Override
  public Long getUserId() {
    return userId;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  @Override
  public Long getGroupId() {
    return userGroupId;
  }

  public void setUserGroupId(Long userGroupId) {
    this.userGroupId = userGroupId;
  }

  @Override
  public Long getSecSignId() {
    return genericUserGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId) {
    this.genericUserGroupId = genericUserGroupId;
  }

  // --- templates (WorkflowTemplateResource)

  public void setWorkflowId(Long workflowId) {
    this.workflowId = workflowId;
  }
}
