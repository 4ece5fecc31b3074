package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;
import welroren.workflow.bo.WflProcurePttrn;

/**
 * Reads the procuration patterns of organisations (table WflProcurePttrn).
 */
public class ProcurationPatternStore extends SignatureStoreBase {

  public ProcurationPatternStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The pattern of the id of the organisation, null for none. */
  public WflProcurePttrn getById(Long id, Long orgId, Connection connection) throws SQLException, HttpException {
    WflProcurePttrn pattern = new WflProcurePttrn();
    pattern.setId(id);
    pattern.setOrgId(orgId);
    return first(pattern, connection);
  }
}
