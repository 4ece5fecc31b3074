package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the DAOs of the business objects: reads rows by example and inserts objects on the
 * caller's connection (see {@link BusinessObject}). The rows do not depend on the user's
 * connection thread, so only the context is kept.
 */
public abstract class BusinessObjectDao {

  protected final RequestContext appContext;

  protected BusinessObjectDao(RequestContext context, UserSession user) {
    this.appContext = context;
  }

  /** The rows the example selects, as objects of its class. */
  @SuppressWarnings("unchecked")
  protected <T extends BusinessObject> List<T> find(T pattern, Connection con) throws SQLException {
    List<T> found = new ArrayList<>();
    try (PreparedStatement stmt = pattern.prepareSelect(con); ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        found.add(BusinessObject.read(rs, (Class<T>) pattern.getClass()));
      }
    }
    return found;
  }

  /** The first row the example selects, null for none. */
  protected <T extends BusinessObject> T findFirst(T pattern, Connection con) throws SQLException {
    pattern.setLimit(1);
    List<T> found = find(pattern, con);
    return found.isEmpty() ? null : found.get(0);
  }

  /** The numbers of the first column that the query with the values as parameters returns, in order. */
  protected List<Long> findIds(String sql, Connection con, Object... values) throws SQLException {
    List<Long> ids = new ArrayList<>();
    try (PreparedStatement stmt = con.prepareStatement(sql)) {
      BusinessObject.bind(stmt, Arrays.asList(values));
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          ids.add(rs.getLong(1));
        }
      }
    }
    return ids;
  }
}
