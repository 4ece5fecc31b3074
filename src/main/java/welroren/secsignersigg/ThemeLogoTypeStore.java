package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignerext.BusinessObjectDao;
import welroren.secsignerext.DatabaseException;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceFactory;

/**
 * Stores which logo an organisation shows as a type of logo (table ThemeLogoType) on the caller's
 * connection; the session is not kept.
 */
public class ThemeLogoTypeStore extends BusinessObjectDao {

  public ThemeLogoTypeStore(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  /** Makes the logo the one the organisation shows as the type, in place of an earlier one. */
  public void storeLogoType(Long imageId, String type, Long orgId, Connection con)
      throws SQLException, ServiceException {
    ThemeLogoType logoType = new ThemeLogoType(orgId, type, null);
    logoType.delete(con);
    logoType.setOrgThemeImageId(imageId);
    try {
      logoType.insert(con);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot store the logo type '" + type + "': " + e.getMessage(), 500);
    }
  }
}
