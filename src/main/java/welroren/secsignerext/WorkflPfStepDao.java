package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WflPfStepSigner;

/**
 * Reads the steps of portfolios (table WorkflPfStep).
 */
public class WorkflPfStepDao extends BusinessObjectDao {

  public WorkflPfStepDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The step of the id, null for none; a failed read gives a WorkflowException. */
  public WorkflPfStep findById(Long stepId, Connection con) throws WorkflowException {
    WorkflPfStep pattern = new WorkflPfStep();
    pattern.setId(stepId);
    try {
      return findFirst(pattern, con);
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the workflow step " + stepId + ": " + e.getMessage(), e);
    }
  }

  /** The steps of the portfolio, by id. */
  public List<WorkflPfStep> findByPortfolio(Long portfolioId, Connection con) throws SQLException {
    WorkflPfStep pattern = new WorkflPfStep();
    pattern.setPortfolioId(portfolioId);
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }

  // --- portfolio lists and mails

  /** The steps of the portfolios by portfolio id, by id. */
  public Map<Long, List<WorkflPfStep>> loadStepsByPortfolio(Set<Long> portfolioIds, Connection con)
      throws SQLException {
    WorkflPfStep pattern = new WorkflPfStep();
    try {
      pattern.addCondition("workflPortfolioId", BusinessObject.IN, portfolioIds);
    } catch (DatabaseException e) {
      throw new SQLException(e.getMessage(), e);
    }
    pattern.setOrderBy(pattern.idColumn());
    Map<Long, List<WorkflPfStep>> steps = new HashMap<>();
    for (WorkflPfStep step : find(pattern, con)) {
      steps.computeIfAbsent(step.getPortfolioId(), id -> new ArrayList<>()).add(step);
    }
    return steps;
  }

  /** The steps of the portfolio that the user processed, by id. */
  public List<WorkflPfStep> findStepsForUser(Long portfolioId, Long userId, Connection con) throws SQLException {
    WorkflPfStep pattern = new WorkflPfStep();
    pattern.setPortfolioId(portfolioId);
    pattern.setProcessedByUserIdId(userId);
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }

  /** Sets the user who processed the step (null for none). */
  public void updateStepUser(Long stepId, Long userId, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement(
        "UPDATE WorkflPfStep SET processedByUserIdId = ? WHERE workflPfStepId = ?")) {
      BusinessObject.bind(ps, Arrays.asList(userId, stepId));
      ps.executeUpdate();
    }
  }

  // --- signature portal statistics

  /** The signers of the portfolios' steps by portfolio id. */
  public Map<Long, List<WflPfStepSigner>> findSignersByPortfolioIds(List<Long> portfolioIds, Connection con)
      throws SQLException {
    WflPfStepSigner pattern = new WflPfStepSigner();
    try {
      pattern.addCondition("workflPortfolioId", BusinessObject.IN, portfolioIds);
    } catch (DatabaseException e) {
      throw new SQLException(e.getMessage(), e);
    }
    Map<Long, List<WflPfStepSigner>> signers = new HashMap<>();
    for (WflPfStepSigner signer : find(pattern, con)) {
      signers.computeIfAbsent(signer.getPortfolioId(), id -> new ArrayList<>()).add(signer);
    }
    return signers;
  }
}
