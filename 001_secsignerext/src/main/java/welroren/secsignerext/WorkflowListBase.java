package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfRefuse;
import welroren.workflow.bo.WorkflPortfolio;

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

  // --- portfolio lists

  /** The error (500) for the cause, with the message. */
  public static ApiException wrapException(String message, Exception cause) {
    return new ApiException(message + ": " + cause.getMessage(), 500, cause);
  }

  public static Map<String, Object> portfolioToMap(WorkflPortfolio portfolio) {
    return toMap(portfolio);
  }

  public static HashMap<String, Object> approvalToMap(WorkflPfApproval approval) {
    return new HashMap<>(toMap(approval));
  }

  public static Map<String, Object> approvalDataToMap(WorkflApprovData data) {
    return toMap(data);
  }

  /** The value as {"key": name, "value": value}. */
  public static HashMap<String, String> toMetaDataEntry(WorkflPfMetaData entry) {
    HashMap<String, String> map = new HashMap<>();
    map.put("key", entry.getName());
    map.put("value", entry.getValue());
    return map;
  }

  /**
   * The signer's user name and the names, mobile number and e-mail address known of it; with the
   * secret, also that of its external link.
   */
  public static Map<String, Object> toSignerInfo(WflPfStepSigner signer, boolean withSecret) {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("username", signer.getSecSignIdName());
    map.put("title", signer.getTitle());
    map.put("firstname", signer.getFirstName());
    map.put("lastname", signer.getLastName());
    map.put("mobilephonenr", signer.getMobilePhoneNr());
    map.put("emailaddress", signer.getEmail());
    if (withSecret) {
      map.put("extsignersecret", signer.getExtSignerSecret());
    }
    return map;
  }

  // --- refusal and invalidation

  /** The value as {"key": name, "value": value} (see {@link #toMetaDataEntry}). */
  public static Map<String, Object> metaDataToMap(WorkflPfMetaData entry) {
    return new HashMap<>(toMetaDataEntry(entry));
  }

  public static Map<String, Object> refuseToMap(WorkflPfRefuse refusal) {
    return toMap(refusal);
  }
}
