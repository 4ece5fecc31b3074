package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs parameterised SQL on the caller's connection, or, when none is given, on a connection of
 * the server's pool that is committed and given back afterwards.
 */
final class DbQuery {

  /** Reads one row of a result. */
  interface RowReader<T> {
    T read(ResultSet rs) throws SQLException;
  }

  private DbQuery() {
  }

  /** The rows the query selects, each read by the reader. */
  static <T> List<T> list(Connection con, String sql, RowReader<T> reader, Object... values) throws SQLException {
    RequestContext ctx = RequestContext.getInstance();
    Connection c = con != null ? con : ctx.openConnection();
    try (PreparedStatement ps = prepare(c, sql, values); ResultSet rs = ps.executeQuery()) {
      List<T> rows = new ArrayList<>();
      while (rs.next()) {
        rows.add(reader.read(rs));
      }
      return rows;
    } finally {
      if (con == null) {
        ctx.closeConnection(c);
      }
    }
  }

  /** The first row the query selects, null for none. */
  static <T> T first(Connection con, String sql, RowReader<T> reader, Object... values) throws SQLException {
    List<T> rows = list(con, sql, reader, values);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /** Runs an INSERT, UPDATE or DELETE on the caller's connection and returns the rows changed. */
  static int update(Connection con, String sql, Object... values) throws SQLException {
    try (PreparedStatement ps = prepare(con, sql, values)) {
      return ps.executeUpdate();
    }
  }

  private static PreparedStatement prepare(Connection con, String sql, Object... values) throws SQLException {
    PreparedStatement ps = con.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      ps.setObject(i + 1, values[i]);
    }
    return ps;
  }
}
