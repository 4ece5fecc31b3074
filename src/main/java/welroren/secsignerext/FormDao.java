package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.forms.bo.FormInstance;

/**
 * Reads the forms that the signers of portfolio steps fill (table FormInstance).
 */
public class FormDao extends BusinessObjectDao {

  public FormDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The form of the step in the portfolio as a map of its columns, null for none. */
  public Map<String, Object> findForm(Long portfolioId, Long stepId, Connection con) throws SQLException {
    FormInstance pattern = new FormInstance();
    pattern.setPortfolioId(portfolioId);
    pattern.setStepId(stepId);
    FormInstance form = findFirst(pattern, con);
    return form == null ? null : WorkflowListBase.toMap(form);
  }
}
