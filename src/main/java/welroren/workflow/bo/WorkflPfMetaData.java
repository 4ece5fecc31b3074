package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A named value that an application stored with a portfolio (table WorkflPfMetaData), e.g.
 * redirectToApplicationAtWorkflowEnd.Url.
 */
public class WorkflPfMetaData extends BusinessObject {

  private Long workflPortfolioId;
  private Long orgId;
  private String name;
  private String value;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
