package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Reads the rows of one business object's table by example.
 *
 * @param <T> the business object
 */
public abstract class AbstractDao<T extends Criteria> {

  protected final RequestContext appContext;
  /** The thread of the request, which reports the warnings. */
  protected final UserSession warningThread;

  protected AbstractDao(RequestContext appContext, UserSession warningThread) {
    this.appContext = appContext;
    this.warningThread = warningThread;
  }

  /** A new empty business object, which takes one row. */
  protected abstract T newEntity();

  /** The rows that match the example. */
  public List<T> getList(Criteria example, Connection con) throws SQLException {
    return example.select(con, this::newEntity);
  }

  /** Fills the example with the values of the first row it matches; none is a {@link DaoException}. */
  public void initialize(Criteria entity, Connection con) throws HttpException, DaoException, SQLException {
    initialize(entity, con, false);
  }

  /**
   * Fills the example with the values of the first row it matches.
   *
   * @param allowMissing false: no matching row is a {@link DaoException}
   */
  public void initialize(Criteria entity, Connection con, boolean allowMissing)
      throws HttpException, DaoException, SQLException {
    List<T> rows = getList(entity, con);
    if (rows.isEmpty()) {
      if (!allowMissing) {
        throw new DaoException("No row of " + entity.getClass().getSimpleName() + " matches.");
      }
      return;
    }
    rows.get(0).copyTo(entity);
  }
}
