package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.Language;

/**
 * The languages of mail patterns and texts (table Language): ISO 639-1 code to id and back, and,
 * as a DAO, the languages with their names.
 */
public final class LanguageCodes {

  public LanguageCodes(RequestContext context, ServiceFactory session) {
  }

  /** The language of the id with its names; null when the id is not known. */
  public Language getLanguage(int id, Connection con) throws SQLException {
    return DbQuery.first(con, "SELECT EnglishName, GermanName FROM Language WHERE Id = ?", rs -> {
      Language language = new Language();
      language.setEnglishName(rs.getString(1));
      language.setGermanName(rs.getString(2));
      return language;
    }, id);
  }

  /** The id of the language code (case ignored); 0 when the code is not known. */
  public static int getId(String code) {
    if (code == null) {
      return 0;
    }
    Integer id = lookup("SELECT Id FROM Language WHERE Code = ?", code.toLowerCase());
    return id == null ? 0 : id;
  }

  /** The code of the language id; null when the id is not known. */
  public static String getCode(int id) {
    return lookup("SELECT Code FROM Language WHERE Id = ?", id);
  }

  @SuppressWarnings("unchecked")
  private static <T> T lookup(String sql, Object value) {
    try {
      return (T) DbQuery.first(null, sql, rs -> rs.getObject(1), value);
    } catch (SQLException e) {
      Log.error("Cannot read the languages: " + e.getMessage());
      return null;
    }
  }
}
