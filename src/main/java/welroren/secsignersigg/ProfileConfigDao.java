package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.secsignerext.DatabaseException;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceFactory;
import welroren.user.bo.IdProfileConf;

/**
 * Reads and writes the profile configurations of organisations (table IdProfileConf) on the
 * caller's connection; the context and session are not kept.
 */
public class ProfileConfigDao {

  private static final String COLUMNS = "Title, FirstName, LastName, EmailAddress, BirthDate, IndexFirstName, IndexLastName";

  public ProfileConfigDao(RequestContext context, ServiceFactory session) {
  }

  /** The default configuration: every field on, the first name before the last name. */
  public static IdProfileConf getDefaultProfileConf(Long orgId) {
    IdProfileConf conf = new IdProfileConf();
    conf.setOrgId(orgId);
    conf.setAllFieldsTrue();
    conf.setIndexFirstName(1);
    conf.setIndexLastName(2);
    return conf;
  }

  /** The organisation's configuration; the default one when it has stored none. */
  public IdProfileConf loadByOrgId(Long orgId, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("SELECT DateChanged, ModifiedBy, " + COLUMNS
        + " FROM IdProfileConf WHERE OrgId = ?")) {
      ps.setLong(1, orgId);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return getDefaultProfileConf(orgId);
        }
        IdProfileConf conf = new IdProfileConf();
        conf.setOrgId(orgId);
        conf.setDateChanged(rs.getTimestamp(1));
        conf.setModifiedBy((Long) rs.getObject(2));
        conf.setTitle((Boolean) rs.getObject(3));
        conf.setFirstName((Boolean) rs.getObject(4));
        conf.setLastName((Boolean) rs.getObject(5));
        conf.setEmailAddress((Boolean) rs.getObject(6));
        conf.setBirthDate((Boolean) rs.getObject(7));
        conf.setIndexFirstName((Integer) rs.getObject(8));
        conf.setIndexLastName((Integer) rs.getObject(9));
        return conf;
      }
    }
  }

  /** Deletes the configuration of the example's organisation. */
  public void delete(IdProfileConf example, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("DELETE FROM IdProfileConf WHERE OrgId = ?")) {
      ps.setLong(1, example.getOrgId());
      ps.executeUpdate();
    }
  }

  public void insert(IdProfileConf conf, Connection con) throws SQLException, DatabaseException {
    conf.insert(con);
  }
}
