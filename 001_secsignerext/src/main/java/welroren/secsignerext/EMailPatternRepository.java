package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.bo.EMailPattern;

/**
 * Reads the mail patterns of the organisations (table EMailPattern) on the caller's connection.
 * The column Message holds the text whose UTF-8 bytes the pattern carries.
 */
public class EMailPatternRepository {

  private static final String SELECT =
      "SELECT Id, OrgId, EMailGroupId, TypeId, LanguageId, Subject, Message, NewFormat FROM EMailPattern";

  public EMailPatternRepository(RequestContext context, ServiceFactory session) {
  }

  /** The pattern of the type in the language and group of the organisation; null for none. */
  public EMailPattern find(int typeId, int languageId, Long groupId, Long orgId, Connection con) throws SQLException {
    return DbQuery.first(con, SELECT + " WHERE TypeId = ? AND LanguageId = ? AND EMailGroupId = ? AND OrgId = ?",
        EMailPatternRepository::read, typeId, languageId, groupId, orgId);
  }

  /** A pattern of the type of the organisation in any language and group; null for none. */
  public EMailPattern findInAnyLanguage(int typeId, Long orgId, Connection con) throws SQLException {
    return DbQuery.first(con, SELECT + " WHERE TypeId = ? AND OrgId = ? ORDER BY Id", EMailPatternRepository::read,
        typeId, orgId);
  }

  private static EMailPattern read(ResultSet rs) throws SQLException {
    EMailPattern p = new EMailPattern();
    p.setId(rs.getLong(1));
    p.setOrgId(rs.getLong(2));
    p.setEMailGroupId((Long) rs.getObject(3));
    p.setTypeId(rs.getInt(4));
    p.setLanguageId(rs.getLong(5));
    p.setSubject(rs.getString(6));
    String message = rs.getString(7);
    p.setMessage(message == null ? null : message.getBytes(StandardCharsets.UTF_8));
    p.setNewFormat(rs.getBoolean(8));
    return p;
  }
}
