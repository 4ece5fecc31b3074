package welroren.secsignerext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.bo.EMailGroup;

/**
 * Reads the mail groups of the organisations (table EMailGroup) and their texts per language
 * (table EMailGroupText), on the caller's connection.
 */
public class EMailGroupRepository {

  public EMailGroupRepository(RequestContext context, ServiceFactory session) {
  }

  /**
   * The group of the organisation; null for no id.
   *
   * @throws WorkflowException if the organisation has no group with the id
   */
  public EMailGroup findById(Long id, Long orgId, Connection con) throws WorkflowException, SQLException {
    if (id == null) {
      return null;
    }
    EMailGroup group = DbQuery.first(con, "SELECT Id, OrgId, Header, SenderAddress, Logo, LogoPlacement, LogoPosition,"
        + " FontId, FontFamily, SummaryBg, Bg FROM EMailGroup WHERE Id = ? AND OrgId = ?", rs -> {
          EMailGroup g = new EMailGroup();
          g.setId(rs.getLong(1));
          g.setOrgId(rs.getLong(2));
          g.setHeader(rs.getString(3));
          g.setSenderAddress(rs.getString(4));
          g.setLogo(rs.getBytes(5));
          g.setLogoPlacement((Long) rs.getObject(6));
          g.setLogoPosition((Long) rs.getObject(7));
          g.setFontId((Long) rs.getObject(8));
          g.setFontFamily(rs.getString(9));
          g.setSummaryBg(rs.getString(10));
          g.setBg(rs.getString(11));
          return g;
        }, id, orgId);
    if (group == null) {
      throw new WorkflowException("Org " + orgId + " has no mail group " + id + ".");
    }
    return group;
  }

  /** The support contact of the group in the language (else English); all null without a group. */
  public static EmailSupportInfo getSupportInfo(EMailGroup group, String languageCode, Long orgId, RequestContext rc,
      Connection con) {
    try {
      return new EmailSupportInfo(group == null ? Collections.emptyMap() : findTexts(group.getId(), languageCode, con));
    } catch (SQLException e) {
      Log.error("Cannot read the support contact of mail group " + group.getId() + ": " + e.getMessage());
      return new EmailSupportInfo(Collections.emptyMap());
    }
  }

  /**
   * The theme of the group that the template editor shows around a pattern: its texts in the
   * language (else English) by upper-case column name; empty for none.
   */
  public static Map<String, String> getEMailTheme(EMailGroup group, String languageCode, Long orgId, RequestContext rc,
      Connection con) throws SQLException {
    return findTexts(group.getId(), languageCode, con);
  }

  /** The group's text row in the language, else in English, by upper-case column name; empty for none. */
  static Map<String, String> findTexts(Long groupId, String languageCode, Connection con) throws SQLException {
    for (String code : new String[] {languageCode, "en"}) {
      Map<String, String> texts = DbQuery.first(con, "SELECT * FROM EMailGroupText WHERE EMailGroupId = ? AND LanguageId = ?",
          EMailGroupRepository::readTexts, groupId, LanguageCodes.getId(code));
      if (texts != null) {
        return texts;
      }
    }
    return Collections.emptyMap();
  }

  private static Map<String, String> readTexts(ResultSet rs) throws SQLException {
    Map<String, String> texts = new HashMap<>();
    ResultSetMetaData meta = rs.getMetaData();
    for (int i = 1; i <= meta.getColumnCount(); i++) {
      texts.put(meta.getColumnName(i).toUpperCase(), rs.getString(i));
    }
    return texts;
  }
}
