/*
 * Looks up the annotation option rows of one portfolio through the inherited list query, using a
 * WfPfAnnotOptions example whose only set value, the portfolio id, acts as the filter.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;
import welroren.workflow.bo.WfPfAnnotOptions;

/**
 * Reads the signature annotation options of portfolios (table WfPfAnnotOptions).
 */
public class PortfolioAnnotOptionsStore extends SignatureStoreBase {

  public PortfolioAnnotOptionsStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /**
   * Returns every row whose portfolio id matches; the example's other columns stay unset.
   */
  public List<WfPfAnnotOptions> getByPortfolioId(Long portfolioId, Connection connection) throws HttpException, SQLException {
    WfPfAnnotOptions pattern = new WfPfAnnotOptions();
    pattern.setWorkflPortfolioId(portfolioId);
    return list(pattern, connection);
  }
}
