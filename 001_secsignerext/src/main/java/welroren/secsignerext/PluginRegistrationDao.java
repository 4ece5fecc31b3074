package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import welroren.mobile.bo.PluginReg;

/**
 * Reads and writes the plugin registrations (table PluginReg) on the caller's connection; the
 * context and session are not kept.
 */
public class PluginRegistrationDao {

  private static final String COLUMNS = "Id, PinId, SecSignIdId, Email, PluginName, SiteName, Url, PluginType, RemoteIp, "
      + "SiteAccess, LastAccess, LastModified";

  public PluginRegistrationDao(RequestContext context, ServiceFactory session) {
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
    List<PluginReg> found = findRegistrations(example, con);
    return found.isEmpty() ? null : found.get(0);
  }

  /** The registrations from the client address. */
  public List<PluginReg> findByIp(String remoteIp, Connection con) throws SQLException {
    PluginReg example = new PluginReg();
    example.setRemoteIp(remoteIp);
    return findRegistrations(example, con);
  }

  /** The registrations whose id, PIN id and client address equal those that the example has set. */
  public List<PluginReg> findRegistrations(PluginReg example, Connection con) throws SQLException {
    StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM PluginReg WHERE 1 = 1");
    List<Object> values = new ArrayList<>();
    String[] columns = {"Id", "PinId", "RemoteIp"};
    Object[] examples = {example.getId(), example.getPinId(), example.getRemoteIp()};
    for (int i = 0; i < columns.length; i++) {
      if (examples[i] != null) {
        sql.append(" AND ").append(columns[i]).append(" = ?");
        values.add(examples[i]);
      }
    }
    try (PreparedStatement ps = con.prepareStatement(sql.append(" ORDER BY Id").toString())) {
      for (int i = 0; i < values.size(); i++) {
        ps.setObject(i + 1, values.get(i));
      }
      List<PluginReg> found = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          PluginReg reg = new PluginReg();
          reg.setId(rs.getLong("Id"));
          reg.setPinId(rs.getLong("PinId"));
          reg.setSecSignIdId((Long) rs.getObject("SecSignIdId"));
          reg.setEmail(rs.getString("Email"));
          reg.setPluginName(rs.getString("PluginName"));
          reg.setSiteName(rs.getString("SiteName"));
          reg.setUrl(rs.getString("Url"));
          reg.setPluginType(rs.getLong("PluginType"));
          reg.setRemoteIp(rs.getString("RemoteIp"));
          reg.setSiteAccess(rs.getTimestamp("SiteAccess"));
          reg.setLastAccess(rs.getTimestamp("LastAccess"));
          reg.setLastModified(rs.getTimestamp("LastModified"));
          found.add(reg);
        }
      }
      return found;
    }
  }

  /** Inserts the registration and sets its new id. */
  public void save(PluginReg reg, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO PluginReg (PinId, PluginType, PluginName, SiteName, "
        + "Url, RemoteIp, SiteAccess) VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
      ps.setLong(1, reg.getPinId());
      ps.setLong(2, reg.getPluginType());
      ps.setString(3, reg.getPluginName());
      ps.setString(4, reg.getSiteName());
      ps.setString(5, reg.getUrl());
      ps.setString(6, reg.getRemoteIp());
      ps.setTimestamp(7, timestamp(reg.getSiteAccess()));
      ps.executeUpdate();
      try (ResultSet keys = ps.getGeneratedKeys()) {
        keys.next();
        reg.setId(keys.getLong(1));
      }
    }
  }

  /** Writes the SecSign ID, e-mail address, plugin name, URL and modification time of the registration. */
  public void update(PluginReg reg, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("UPDATE PluginReg SET SecSignIdId = ?, Email = ?, PluginName = ?, "
        + "Url = ?, LastModified = ? WHERE Id = ?")) {
      ps.setObject(1, reg.getSecSignIdId(), java.sql.Types.BIGINT);
      ps.setString(2, reg.getEmail());
      ps.setString(3, reg.getPluginName());
      ps.setString(4, reg.getUrl());
      ps.setTimestamp(5, timestamp(reg.getLastModified()));
      ps.setLong(6, reg.getId());
      ps.executeUpdate();
    }
  }

  private static Timestamp timestamp(Date date) {
    return date == null ? null : new Timestamp(date.getTime());
  }
}
