package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.BusinessObjectDao;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Reads the rows of one business object's table by example.
 *
 * @param <T> the business object
 */
public abstract class AbstractDao<T extends BusinessObject> extends BusinessObjectDao {

  /** The thread of the request, which reports the warnings. */
  protected final UserSession warningThread;

  protected AbstractDao(RequestContext appContext, UserSession warningThread) {
    super(appContext, warningThread);
    this.warningThread = warningThread;
  }

  /** A new empty business object, which takes one row. */
  protected abstract T newEntity();

  /** The rows that match the example. */
  public List<T> getList(BusinessObject example, Connection con) throws SQLException {
    List<T> rows = new ArrayList<>();
    try (PreparedStatement stmt = example.prepareSelect(con); ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        T row = newEntity();
        row.read(rs);
        rows.add(row);
      }
    }
    return rows;
  }

  /** Fills the example with the values of the first row it matches; none is a {@link DaoException}. */
  public void initialize(BusinessObject entity, Connection con) throws HttpException, DaoException, SQLException {
    initialize(entity, con, false);
  }

  /**
   * Fills the example with the values of the first row it matches.
   *
   * @param allowMissing false: no matching row is a {@link DaoException}
   */
  public void initialize(BusinessObject entity, Connection con, boolean allowMissing)
      throws HttpException, DaoException, SQLException {
    try (PreparedStatement stmt = entity.prepareSelect(con); ResultSet rs = stmt.executeQuery()) {
      if (rs.next()) {
        entity.read(rs);
      } else if (!allowMissing) {
        throw new DaoException("No row of " + entity.getClass().getSimpleName() + " matches.");
      }
    }
  }
}
