package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgThemeFont;
import welroren.secsignerext.DatabaseException;
import welroren.secsignerext.OrgThemeFontDao;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceFactory;

/**
 * {@link OrgThemeFontDao} with the font uploads of the settings requests.
 */
public class OrgThemeFontStore extends OrgThemeFontDao {

  public OrgThemeFontStore(RequestContext context, ServiceFactory session) {
    super(context, session);
  }

  /** Stores the font file as a font of the organisation, its value as its style; returns its id. */
  public Long storeFont(String name, String description, byte[] data, String value, Long orgId, Connection con)
      throws SQLException, ServiceException {
    OrgThemeFont font = new OrgThemeFont();
    font.setOrgId(orgId);
    font.setName(name);
    font.setDescription(description);
    font.setFileData(data);
    font.setStyle(value);
    try {
      font.insert(con);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot store the font '" + name + "': " + e.getMessage(), 500);
    }
    return font.getId();
  }
}
