package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * Reads the signers of portfolio steps (table WflPfStepSigner), in the order of their ids.
 */
public class SignerDao extends BusinessObjectDao {

  public SignerDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The signers of the step in the portfolio. */
  public List<WflPfStepSigner> findByStepAndPortfolio(Long stepId, Long portfolioId, Connection con) throws SQLException {
    WflPfStepSigner pattern = new WflPfStepSigner();
    pattern.setStepId(stepId);
    pattern.setPortfolioId(portfolioId);
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }

  /** The signers of all steps of the portfolio. */
  public List<WflPfStepSigner> findByPortfolio(Long portfolioId, Connection con) throws SQLException {
    WflPfStepSigner pattern = new WflPfStepSigner();
    pattern.setPortfolioId(portfolioId);
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }

  /** The first external signer of the step in the portfolio, null for none. */
  public WflPfStepSigner findUserSigner(Long stepId, Long portfolioId, Connection con) throws SQLException {
    for (WflPfStepSigner signer : findByStepAndPortfolio(stepId, portfolioId, con)) {
      if (signer.getPolicy() != null && new SignerMailPolicy(signer.getPolicy()).isExternalSigner()) {
        return signer;
      }
    }
    return null;
  }

  // --- portfolio lists and mails

  /** The signers of the portfolio's current step. */
  public List<WflPfStepSigner> findCurrentSigners(Long portfolioId, Connection con) throws SQLException {
    Long stepId = DbQuery.first(con, "SELECT workflPfStepId FROM WorkflPortfolio WHERE workflPortfolioId = ?",
        rs -> (Long) rs.getObject(1), portfolioId);
    return findByStepAndPortfolio(stepId, portfolioId, con);
  }

  /** The names of the signers (else their SecSign IDs), separated by commas. */
  public static String signerNames(List<WflPfStepSigner> signers) {
    return signers.stream().map(s -> s.toDisplayString(false)).collect(Collectors.joining(", "));
  }

  // --- signature portal statistics

  /** The number of steps of the portfolio. */
  public long countSteps(Long portfolioId, Connection con) throws SQLException {
    return DbQuery.first(con, "SELECT COUNT(*) FROM WorkflPfStep WHERE workflPortfolioId = ?",
        rs -> rs.getLong(1), portfolioId);
  }
}
