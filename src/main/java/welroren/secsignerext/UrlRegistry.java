package welroren.secsignerext;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Checks for a request whether its session may call a REST endpoint (the permission of the
 * endpoint's name, e.g. welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList).
 */
@ServiceComponent
public class UrlRegistry {

  @Injectable
  private ServiceFactory session;

  @Injectable
  private WorkflowStepManager stepManager;

  /** Refuses a session without the endpoint's permission (403). */
  public void checkEndpoint(String endpoint) throws ApiException {
    if (session == null || !session.hasPermission(endpoint)) {
      throw new ApiException("The endpoint '" + endpoint + "' is not allowed for this session.", 403);
    }
  }

  /**
   * Refuses a session that may not list the portfolio's documents (403): one without the
   * endpoint's permission, unless the signer-restricted list is asked for and the session may act
   * on the step.
   */
  public void checkDocumentEndpoint(WorkflPortfolio portfolio, Long stepId, String endpoint, boolean signerRestricted,
      boolean userSelectionRestricted) throws ApiException, SQLException, WorkflowException {
    if (session != null && session.hasPermission(endpoint)) {
      return;
    }
    if (signerRestricted && stepId != null && session != null && stepManager.isStepAllowed(portfolio,
        ServiceFactory.isExternalSession(session) ? null : session.getUserId(), stepManager.getPfStepById(stepId))) {
      return;
    }
    throw new ApiException("The endpoint '" + endpoint + "' is not allowed for this session.", 403);
  }
}
