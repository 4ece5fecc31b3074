package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * What the external signer of a portfolio's step does (see {@link SigningFlow}).
 */
public class PortfolioSigningFlow extends SigningFlow {

  public PortfolioSigningFlow(WorkflPortfolio portfolio, WorkflPfStep step, ExternalSessionContext session,
      RequestContext ctx, UserSession user, Connection con) {
    super(portfolio.getId(), step.getId(), step.getTemplateStepId(), ctx, user, con);
  }
}
