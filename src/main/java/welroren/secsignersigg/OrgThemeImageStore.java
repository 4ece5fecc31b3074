package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.secsignerext.BusinessObjectDao;
import welroren.secsignerext.DatabaseException;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceFactory;

/**
 * Stores and deletes the logos of the organisations' themes (table OrgThemeImage) on the caller's
 * connection; the session is not kept.
 */
public class OrgThemeImageStore extends BusinessObjectDao {

  /** The types of logo an organisation shows (see {@link ThemeLogoTypeStore}). */
  private static final Set<String> LOGO_TYPES = Set.of("header", "login", "favicon", "email");

  public OrgThemeImageStore(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  /** True for a type of logo (null is none). */
  public static boolean isValidType(String type) {
    return type != null && LOGO_TYPES.contains(type);
  }

  /** Stores the image as a logo of the organisation; returns its id. */
  public Long storeImage(String name, String description, byte[] data, Long orgId, Connection con)
      throws SQLException, ServiceException {
    OrgThemeImage image = new OrgThemeImage(null, orgId);
    image.setName(name);
    image.setDescription(description);
    image.setImageData(data);
    try {
      image.insert(con);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot store the logo '" + name + "': " + e.getMessage(), 500);
    }
    return image.getId();
  }

  /** Deletes the organisation's logo with the id and the logo types it is shown as. */
  public void deleteImage(Long id, Long orgId, Connection con) throws SQLException {
    new ThemeLogoType(orgId, null, id).delete(con);
    new OrgThemeImage(id, orgId).delete(con);
  }
}
