package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import welroren.workflow.bo.WorkflPfMetaData;

/**
 * Reads the named values that applications stored with portfolios (table WorkflPfMetaData).
 */
public class MetaDataStorer extends BusinessObjectDao {

  public MetaDataStorer(RequestContext context, UserSession user) {
    super(context, user);
  }

  /**
   * The values of the portfolio in the organisation, by id.
   *
   * @param ordered true to read them in the order they were stored
   */
  public List<WorkflPfMetaData> loadMetaData(Long portfolioId, Long orgId, boolean ordered, Connection con)
      throws SQLException {
    WorkflPfMetaData pattern = new WorkflPfMetaData();
    pattern.setPortfolioId(portfolioId);
    pattern.setOrgId(orgId);
    if (ordered) {
      pattern.setOrderBy(pattern.idColumn());
    }
    return find(pattern, con);
  }

  /** The values by name (the last of a name wins). */
  public static HashMap<String, String> toMap(List<WorkflPfMetaData> metaData) {
    HashMap<String, String> map = new HashMap<>();
    for (WorkflPfMetaData entry : metaData) {
      map.put(entry.getName(), entry.getValue());
    }
    return map;
  }
}
