package welroren.secsignerext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Reads the profiles of the user identities (table IdProfile), with the user each identity belongs
 * to, on the caller's connection.
 */
public class IdProfileDao {

  private static final String SELECT = "SELECT p.FirstName, p.LastName, p.EmailAddress, p.Language, p.Title,"
      + " p.MobilPhoneNr, s.UserIdId FROM IdProfile p LEFT JOIN SecSignID s ON s.Id = p.SecSignIdId";

  public IdProfileDao(RequestContext context, ServiceFactory session) {
  }

  /** The profile of the identity with the login (its name); null for none. */
  public IdProfile findByLogin(String login, Connection con) throws WorkflowException {
    try {
      return DbQuery.first(con, SELECT + " WHERE s.Name = ?",
          IdProfileDao::read, login);
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the profile of '" + login + "': " + e.getMessage(), e);
    }
  }

  /** The profile of the identity; null for none. */
  public IdProfile find(SecSignID secSignID, Connection con) throws SQLException {
    return DbQuery.first(con, SELECT + " WHERE p.SecSignIdId = ?", IdProfileDao::read, secSignID.getId());
  }

  private static IdProfile read(ResultSet rs) throws SQLException {
    IdProfile p = new IdProfile();
    p.setFirstName(rs.getString(1));
    p.setLastName(rs.getString(2));
    p.setEmailAddress(rs.getString(3));
    p.setLanguage(rs.getString(4));
    p.setTitle(rs.getString(5));
    p.setMobilPhoneNr(rs.getString(6));
    p.setUserIdId((Long) rs.getObject(7));
    return p;
  }
}
