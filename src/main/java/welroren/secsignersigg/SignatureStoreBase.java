package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.BusinessObjectDao;
import welroren.secsignerext.DatabaseException;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Base of the stores of the signing services: they read by example and insert business objects
 * on the caller's connection.
 */
public abstract class SignatureStoreBase extends BusinessObjectDao {

  protected SignatureStoreBase(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Inserts the object; its id is set. */
  public void insert(BusinessObject object, Connection connection) throws HttpException, SQLException {
    try {
      object.insert(connection);
    } catch (DatabaseException e) {
      throw new HttpException(e.getMessage(), e);
    }
  }

  protected <T extends BusinessObject> List<T> list(T pattern, Connection connection) throws SQLException {
    return find(pattern, connection);
  }

  protected <T extends BusinessObject> T first(T pattern, Connection connection) throws SQLException {
    return findFirst(pattern, connection);
  }
}
