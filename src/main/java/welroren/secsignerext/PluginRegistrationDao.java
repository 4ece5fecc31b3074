package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import welroren.mobile.bo.PluginReg;

/**
 * Reads and writes the plugin registrations (table PluginReg) by example on the caller's
 * connection; the session is not kept.
 */
public class PluginRegistrationDao extends BusinessObjectDao {

  public PluginRegistrationDao(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  /** All registrations by their id, each with its properties. */
  public Map<String, Object> getAllRegistrations(Connection con) throws SQLException {
    Map<String, Object> all = new LinkedHashMap<>();
    for (PluginReg reg : findRegistrations(new PluginReg(), con)) {
      all.put(reg.getId().toString(), new JSONObject(reg).toMap());
    }
    return all;
  }

  /** The registration with the id, null for none. */
  public PluginReg findById(Long id, Connection con) throws SQLException {
    PluginReg example = new PluginReg();
    example.setId(id);
    return findFirst(example, con);
  }

  /** The registrations from the client address. */
  public List<PluginReg> findByIp(String remoteIp, Connection con) throws SQLException {
    PluginReg example = new PluginReg();
    example.setRemoteIp(remoteIp);
    return findRegistrations(example, con);
  }

  /** The registrations that match the example, by id. */
  public List<PluginReg> findRegistrations(PluginReg example, Connection con) throws SQLException {
    example.setOrderBy("Id");
    return find(example, con);
  }

  /** Inserts the registration and sets its new id. */
  public void save(PluginReg reg, Connection con) throws SQLException, DatabaseException {
    reg.insert(con);
  }

  /** Writes the properties that the registration sets to its row. */
  public void update(PluginReg reg, Connection con) throws SQLException, DatabaseException {
    PluginReg example = new PluginReg();
    example.setId(reg.getId());
    reg.update(example, con);
  }
}
