package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The portfolio step a document of a signature process is signed for.
 */
public class WorkflowItemRef {

  private final WorkflPortfolio portfolio;
  private final WorkflPfStep step;

  public WorkflowItemRef(WorkflPortfolio portfolio, WorkflPfStep step) {
    this.portfolio = portfolio;
    this.step = step;
  }

  public WorkflPortfolio getPortfolio() {
    return portfolio;
  }

  public WorkflPfStep getStep() {
    return step;
  }

  /** The number of signature processes started for the step so far (the history's phase 1 rows). */
  public Integer getAttempts(Connection connection) throws SQLException {
    try (PreparedStatement ps = connection.prepareStatement(
        "SELECT COUNT(*) FROM RemoteSigHstry WHERE PortfolioId = ? AND StepId = ? AND Phase = 1")) {
      ps.setObject(1, portfolio == null ? null : portfolio.getId());
      ps.setObject(2, step == null ? null : step.getId());
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }
}
