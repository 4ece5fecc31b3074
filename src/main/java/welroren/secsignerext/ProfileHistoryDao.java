package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the profile change history of SecSign IDs (table ProfileHistory) on the caller's
 * connection; the context and session are not kept.
 */
public class ProfileHistoryDao {

  public ProfileHistoryDao(RequestContext context, ServiceFactory session) {
  }

  /** The answer of a history: {"history": [the changes]}. */
  public static Map<String, Object> toResponse(List<Map<String, Object>> history) {
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("history", history);
    return response;
  }

  /**
   * The changes of the SecSign ID's profile, oldest first, each with id, profileChangeType,
   * dateChanged and description; only those of the change type unless it is null.
   */
  public List<Map<String, Object>> getHistory(Long secSignIdId, Long profileChangeType, Connection con)
      throws WorkflowException {
    String sql = "SELECT Id, ProfileChangeType, DateChanged, Description FROM ProfileHistory WHERE SecSignIdId = ?"
        + (profileChangeType == null ? "" : " AND ProfileChangeType = ?") + " ORDER BY DateChanged, Id";
    List<Map<String, Object>> history = new ArrayList<>();
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      ps.setLong(1, secSignIdId);
      if (profileChangeType != null) {
        ps.setLong(2, profileChangeType);
      }
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Map<String, Object> change = new LinkedHashMap<>();
          change.put("id", rs.getLong(1));
          change.put("profileChangeType", rs.getLong(2));
          change.put("dateChanged", rs.getTimestamp(3).toString());
          change.put("description", rs.getString(4));
          history.add(change);
        }
      }
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the profile history of SecSign ID " + secSignIdId + ".", e);
    }
    return history;
  }
}
