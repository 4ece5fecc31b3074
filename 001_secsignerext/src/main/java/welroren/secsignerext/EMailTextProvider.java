package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The texts and the custom layout of an organisation. The custom layout is a ZIP archive of web
 * files stored in the table CustomLayout; its files take the place of the server's own.
 */
public class EMailTextProvider {

  private final Long orgId;
  private JarArchive customLayout;
  private boolean layoutLoaded;

  public EMailTextProvider(Long orgId) {
    this.orgId = orgId;
  }

  public synchronized boolean hasCustomLayout() {
    if (!layoutLoaded) {
      layoutLoaded = true;
      customLayout = loadCustomLayout();
    }
    return customLayout != null;
  }

  public JarArchive getCustomLayout() {
    return hasCustomLayout() ? customLayout : null;
  }

  private JarArchive loadCustomLayout() {
    RequestContext ctx = RequestContext.getInstance();
    Connection con = null;
    try {
      con = ctx.openConnection();
      try (PreparedStatement ps = con.prepareStatement("SELECT LayoutZip FROM CustomLayout WHERE OrgId = ?")) {
        ps.setLong(1, orgId);
        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() ? new JarArchive(rs.getBytes(1)) : null;
        }
      }
    } catch (SQLException | IOException e) {
      Log.warning("Could not load the custom layout of org " + orgId + ": " + e.getMessage());
      return null;
    } finally {
      ctx.closeConnection(con);
    }
  }
}
