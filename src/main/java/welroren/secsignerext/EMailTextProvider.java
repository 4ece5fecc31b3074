package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.bo.EMailGroup;
import welroren.bo.OrgThemeFont;

/**
 * The texts and the custom layout of an organisation. The custom layout is a ZIP archive of web
 * files stored in the table CustomLayout; its files take the place of the server's own. The texts
 * are rows of OrgText by key and language (falling back to English, then to the key itself); the
 * theme has fonts (OrgThemeFont) and CSS variables (OrgThemeVariable, with built-in defaults).
 * Without a connection the lookups use one of their own.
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

  /** The built-in values of the theme's CSS variables. */
  private static final Map<String, String> DEFAULTS = Map.of("--email-font", "Arial, Helvetica, sans-serif",
      "--email-summary-bg", "#f2f4f7", "--email-bg", "#ffffff", "--border-radius", "4px");

  /** The default logo of mails, from the web files (a custom layout may replace it). */
  private static final String DEFAULT_LOGO = "img/email_logo.svg";

  public String getText(String key, String languageCode) {
    return text(key, languageCode, null);
  }

  public String getSignaturePortalServiceName(String languageCode, Connection con) {
    return text("SIGNATURE_PORTAL_SERVICE_NAME", languageCode, con);
  }

  public String getIdServerServiceName(String languageCode, Connection con) {
    return text("ID_SERVER_SERVICE_NAME", languageCode, con);
  }

  private String text(String key, String languageCode, Connection con) {
    for (String code : new String[] {languageCode, "en"}) {
      String text = first(con, "SELECT Text FROM OrgText WHERE OrgId = ? AND TextKey = ? AND LanguageId = ?",
          rs -> rs.getString(1), orgId, key, LanguageCodes.getId(code));
      if (text != null) {
        return text;
      }
    }
    return key;
  }

  /** The group's logo as a data URL. */
  public String getGroupLogo(EMailGroup group, Connection con) {
    return FileUtil.toDataUri(group.getLogo());
  }

  /** The default logo as a data URL; empty when there is none. */
  public String getDefaultLogo(Connection con) {
    try {
      HttpResponse logo = HttpServer.loadFile(DEFAULT_LOGO, orgId, false);
      return logo == null ? "" : FileUtil.toDataUri(logo.getContent());
    } catch (IOException e) {
      Log.warning("Cannot read the mail logo of org " + orgId + ": " + e.getMessage());
      return "";
    }
  }

  /** The group's logo, else the default logo, as a data URL. */
  public String getLogoUrl(EMailGroup group, Connection con) {
    return group.getLogo() != null ? getGroupLogo(group, con) : getDefaultLogo(con);
  }

  /** The font of the group; null for none. */
  public OrgThemeFont getFont(EMailGroup group, Connection con) {
    return first(con, "SELECT Name, Style, FileData FROM OrgThemeFont WHERE Id = ? AND OrgId = ?",
        EMailTextProvider::readFont, group.getFontId(), orgId);
  }

  public List<OrgThemeFont> getFonts(Connection con) {
    try {
      return DbQuery.list(con, "SELECT Name, Style, FileData FROM OrgThemeFont WHERE OrgId = ? ORDER BY Id",
          EMailTextProvider::readFont, orgId);
    } catch (SQLException e) {
      Log.warning("Cannot read the fonts of org " + orgId + ": " + e.getMessage());
      return List.of();
    }
  }

  private static OrgThemeFont readFont(ResultSet rs) throws SQLException {
    OrgThemeFont font = new OrgThemeFont();
    font.setName(rs.getString(1));
    font.setStyle(rs.getString(2));
    font.setFileData(rs.getBytes(3));
    return font;
  }

  /** The family name of the group's font; the theme's mail font when the group has none. */
  public String getFontFamily(EMailGroup group, Connection con) {
    OrgThemeFont font = getFont(group, con);
    return font != null ? getFontFamily(font) : getVariable("--email-font");
  }

  /** The family name that the font's face is declared with: its name. */
  public String getFontFamily(OrgThemeFont font) {
    return font.getName();
  }

  /** The built-in value of the theme's CSS variable. */
  public String getDefault(String variable) {
    return DEFAULTS.get(variable);
  }

  /** The organisation's value of the theme's CSS variable, else the built-in one. */
  public String getVariable(String variable) {
    String value = first(null, "SELECT VariableValue FROM OrgThemeVariable WHERE OrgId = ? AND Name = ?",
        rs -> rs.getString(1), orgId, variable);
    return value != null ? value : getDefault(variable);
  }

  // --- the organisation as the theme resources refresh it after they changed it

  /** Forgets what the provider holds of the organisation (its custom layout), so it is read anew. */
  public synchronized void refresh(Connection con) {
    layoutLoaded = false;
    customLayout = null;
  }

  /** {@link DbQuery#first}; null when the query fails. */
  private <T> T first(Connection con, String sql, DbQuery.RowReader<T> reader, Object... values) {
    try {
      return DbQuery.first(con, sql, reader, values);
    } catch (SQLException e) {
      Log.warning("Cannot read the texts of org " + orgId + ": " + e.getMessage());
      return null;
    }
  }
}
