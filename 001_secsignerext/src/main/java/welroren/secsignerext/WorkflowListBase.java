package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import welroren.workflow.bo.WorkflPfMessage;

/**
 * The maps and errors that the workflow resources answer with.
 */
public class WorkflowListBase {

  /** The object's columns (see {@link BusinessObject}) under their names in lower case. */
  public static Map<String, Object> toMap(BusinessObject bo) {
    Map<String, Object> map = new LinkedHashMap<>();
    bo.columnValues().forEach((name, value) -> map.put(name.toLowerCase(Locale.ROOT), value));
    return map;
  }

  /** The message's columns and the name of the user who wrote it ("createdbyusername"). */
  public static Map<String, Object> toMap(WorkflPfMessage message, RequestContext ctx, Connection con)
      throws SQLException, ApiException, WorkflowException {
    Map<String, Object> map = toMap(message);
    map.put("createdbyusername",
        message.getCreatedBy() == null ? null : ctx.getUserIdService().getUserName(message.getCreatedBy()));
    return map;
  }

  /** The error for something of the id that does not exist (404). */
  public static ApiException notFound(String what, Object id) {
    return notFound(what, id, null);
  }

  /** The error for something of the id that could not be found because of the cause (404). */
  public static ApiException notFound(String what, Object id, Throwable cause) {
    return new ApiException("Found no " + what + " with ID '" + id + "'.", 404, cause);
  }
}
