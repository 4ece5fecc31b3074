package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Whether the request's user may act on a portfolio with a right: the session must hold the
 * right, and the user must be the portfolio's starter, or (where asked for) a signer of the step
 * or a manager of the portfolio.
 */
@ServiceComponent
public class PortfolioPermissionService {

  @Injectable
  private RequestContext context;

  @Injectable
  private Connection connection;

  @Injectable
  private ServiceFactory session;

  @Injectable
  private WorkflowPortfolioService portfolios;

  public boolean hasPermission(WorkflPortfolio portfolio, Long stepId, String permission, boolean stepSigners,
      boolean managers) throws SQLException, WorkflowException {
    if (!session.hasPermission(permission)) {
      return false;
    }
    Long userId = session.getUserId();
    if (userId.equals(portfolio.getStarterId()) || managers && portfolios.isStepOwnedBy(portfolio, userId)) {
      return true;
    }
    if (stepSigners) {
      for (WflPfStepSigner signer : new SignerDao(context, null).findByStepAndPortfolio(stepId, portfolio.getId(),
          connection)) {
        if (userId.equals(signer.getUserIdId())) {
          return true;
        }
      }
    }
    return false;
  }
}
