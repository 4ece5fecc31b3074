package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Reads the names of the workflow action types (table WflActionType).
 */
public class WorkflowActionTypeStore extends SignatureStoreBase {

  public WorkflowActionTypeStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The name of the action type, null for none. */
  public String getActionType(Long actionTypeId, Connection connection) throws SQLException {
    try (PreparedStatement ps = connection.prepareStatement("SELECT ActionType FROM WflActionType WHERE Id = ?")) {
      ps.setObject(1, actionTypeId);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }
}
