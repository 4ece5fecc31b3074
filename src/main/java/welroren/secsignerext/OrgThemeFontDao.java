package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgThemeFont;

/**
 * Reads and changes the fonts of the organisations' themes (table OrgThemeFont) on the request's
 * connection; the session is not kept.
 */
public class OrgThemeFontDao extends BusinessObjectDao {

  public OrgThemeFontDao(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  /** The font with the id, read on the connection of the calling thread's request; null for none. */
  public OrgThemeFont find(Long id) throws ApiException {
    OrgThemeFont pattern = new OrgThemeFont();
    pattern.setId(id);
    try {
      return findFirst(pattern, appContext.get(Connection.class));
    } catch (SQLException e) {
      throw new ApiException("Cannot read the font " + id + ".", 500, e);
    }
  }

  /**
   * Gives the old font the changed one's set and cleared fields; returns the number of fonts
   * changed, 0 without an old font.
   */
  public long update(OrgThemeFont changed, OrgThemeFont old, Connection con)
      throws WorkflowException, SQLException, DatabaseException {
    if (old == null) {
      return 0;
    }
    // by the id alone: the font file, a BLOB, cannot be compared
    OrgThemeFont example = new OrgThemeFont();
    example.setId(old.getId());
    return changed.update(example, con);
  }

  /** Deletes the organisation's font with the id; returns the number of fonts deleted. */
  public int delete(Long id, Long orgId, Connection con) throws SQLException {
    OrgThemeFont pattern = new OrgThemeFont();
    pattern.setId(id);
    pattern.setOrgId(orgId);
    return pattern.delete(con);
  }
}
