package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfDocSigAnnot;

/**
 * Reads the signature positions on documents (table WflPfDocSigAnnot).
 */
public class DocSigAnnotDao extends BusinessObjectDao {

  public DocSigAnnotDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The signature positions of the step in the portfolio, by id. */
  public List<WflPfDocSigAnnot> findAnnotations(Long portfolioId, Long stepId, Connection con) throws SQLException {
    WflPfDocSigAnnot pattern = new WflPfDocSigAnnot();
    pattern.setPortfolioId(portfolioId);
    pattern.setStepId(stepId);
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }

  // --- portfolio lists and mails

  /** The number of annotations the example selects. */
  public long countAnnotations(WflPfDocSigAnnot pattern, Connection con) throws SQLException {
    return find(pattern, con).size();
  }
}
