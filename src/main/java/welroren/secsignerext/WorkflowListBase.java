package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.forms.bo.Form;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfRefuse;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflTmpltMember;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;

/**
 * The maps and errors that the workflow resources answer with, and the base of the workflow
 * template resource (a page of data, see {@link SignaturePortalBase}): the template's members
 * (documents, editors and users, portfolio managers and observers, closures, forms and steps).
 */
public abstract class WorkflowListBase extends SignaturePortalBase {

  protected WorkflowListBase(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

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

  // --- templates (WorkflowTemplateResource)

  private static final String DETAILS_PERMISSION =
      "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails";

  /**
   * The keys of the map, ordered by the value under the key in their values (maps); values without
   * one come first, in their order.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected List<String> matchingKeys(Map<String, Object> map, String key) {
    List<String> keys = new ArrayList<>(map.keySet());
    keys.sort((a, b) -> {
      Object x = map.get(a) instanceof Map ? ((Map) map.get(a)).get(key) : null;
      Object y = map.get(b) instanceof Map ? ((Map) map.get(b)).get(key) : null;
      return x == null || y == null ? (x == null ? 0 : 1) - (y == null ? 0 : 1) : ((Comparable) x).compareTo(y);
    });
    return keys;
  }

  /**
   * The workflow of the request data (its columns by their names in lower case, e.g. "shortname",
   * "workflowcontextid"); a new one is the organisation's, created now by the session's user.
   */
  protected Workflow buildWorkflow(boolean update, boolean template, RequestContext ctx, Connection con) {
    Workflow workflow = new Workflow();
    workflow.setValues(getRequestData());
    workflow.setTemplate(template);
    if (!update) {
      workflow.setOrgId(getAccountId());
      workflow.setCreatedBy(permissionChecker.getUserId());
      workflow.setDateCreated(new Date());
      workflow.setDeleted(Boolean.FALSE);
    }
    return workflow;
  }

  /**
   * The template's columns; unless brief, with its members: "docids", "templateeditors" and
   * "templateusers" ({"name", "user_type"}), "portfoliomanagers", "portfolioobservers",
   * "closures" and "steps" (their columns).
   */
  protected Map<String, Object> buildTemplateMap(Workflow template, boolean brief, RequestContext ctx, Connection con)
      throws SQLException {
    Map<String, Object> map = toMap(template);
    if (!brief) {
      Long id = template.getId();
      PermalinkService dao = new PermalinkService(ctx, getDataSource());
      WorkflDocTmplt documents = new WorkflDocTmplt();
      documents.setWorkflowId(id);
      map.put("docids", dao.findMembers(documents, con).stream().map(BusinessObject::getId).collect(Collectors.toList()));
      map.put("templateeditors", memberMaps(id, WorkflTmpltMember.EDITOR, ctx, con).values());
      map.put("templateusers", memberMaps(id, WorkflTmpltMember.USER, ctx, con).values());
      WorkflPfManager managers = new WorkflPfManager();
      managers.setWorkflowId(id);
      map.put("portfoliomanagers", toMaps(dao.findMembers(managers, con)));
      WorkflPfObserver observers = new WorkflPfObserver();
      observers.setWorkflowId(id);
      map.put("portfolioobservers", toMaps(dao.findMembers(observers, con)));
      WorkflPfClosure closures = new WorkflPfClosure();
      closures.setWorkflowId(id);
      map.put("closures", toMaps(dao.findMembers(closures, con)));
      WorkflowStep steps = new WorkflowStep();
      steps.setWorkflowId(id);
      steps.setOrderBy("stepIndex");
      map.put("steps", toMaps(dao.findMembers(steps, con)));
    }
    return map;
  }

  private static List<Map<String, Object>> toMaps(List<? extends BusinessObject> objects) {
    return objects.stream().map(WorkflowListBase::toMap).collect(Collectors.toList());
  }

  /** The template's members of the role by name: {"name", "user_type", "role"}. */
  private Map<String, Object> memberMaps(Long templateId, String role, RequestContext ctx, Connection con)
      throws SQLException {
    Map<String, Object> members = new LinkedHashMap<>();
    for (WorkflTmpltMember member : new PermalinkService(ctx, getDataSource())
        .findMembers(new WorkflTmpltMember(templateId, role), con)) {
      members.put(member.getName(), memberMap(member.getName(), member.getUserType(), role));
    }
    return members;
  }

  private static Map<String, Object> memberMap(String name, String userType, String role) {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("name", name);
    map.put("user_type", userType);
    map.put("role", role);
    return map;
  }

  /** The user who created the template, by name (see {@link #getEditors}). */
  protected Map<String, Object> getCreators(Long templateId, RequestContext ctx, Connection con)
      throws SQLException, ApiException, WorkflowException {
    checkTemplatePermission(templateId, DETAILS_PERMISSION, true, true, true, ctx, con);
    Map<String, Object> creators = new LinkedHashMap<>();
    Long creator = getWorkflow(templateId, ctx, con).getCreatedBy();
    if (creator != null) {
      String name = ctx.getUserIdService().getUserName(creator);
      creators.put(name, memberMap(name, "user", "creator"));
    }
    return creators;
  }

  /** The template's editors by name: {"name", "user_type", "role"}. */
  protected Map<String, Object> getEditors(Long templateId, RequestContext ctx, Connection con)
      throws SQLException, ApiException {
    checkTemplatePermission(templateId, DETAILS_PERMISSION, true, true, true, ctx, con);
    return memberMaps(templateId, WorkflTmpltMember.EDITOR, ctx, con);
  }

  /** The template's users by name: {"name", "user_type", "role"}. */
  protected Map<String, Object> getUsers(Long templateId, RequestContext ctx, Connection con)
      throws SQLException, ApiException {
    checkTemplatePermission(templateId, DETAILS_PERMISSION, true, true, true, ctx, con);
    return memberMaps(templateId, WorkflTmpltMember.USER, ctx, con);
  }

  /** Adds the editors ({"name", "user_type"}); with cleanUp they replace the template's. */
  protected void updateTemplateEditors(Long templateId, List<Map<String, String>> editors, boolean cleanUp,
      RequestContext ctx, Connection con) throws SQLException, ApiException {
    updateMembers(templateId, WorkflTmpltMember.EDITOR, editors, cleanUp, con);
  }

  /** Adds the users ({"name", "user_type"}); with cleanUp they replace the template's. */
  protected void updateTemplateUsers(Long templateId, List<Map<String, String>> users, boolean cleanUp,
      RequestContext ctx, Connection con) throws SQLException, ApiException {
    updateMembers(templateId, WorkflTmpltMember.USER, users, cleanUp, con);
  }

  private void updateMembers(Long templateId, String role, List<Map<String, String>> entries, boolean cleanUp,
      Connection con) throws SQLException, ApiException {
    List<WorkflTmpltMember> members = new ArrayList<>();
    for (Map<String, String> entry : entries) {
      WorkflTmpltMember member = new WorkflTmpltMember(templateId, role);
      member.setName(entry.get("name"));
      member.setUserType(entry.get("user_type"));
      members.add(member);
    }
    replaceMembers(new WorkflTmpltMember(templateId, role), members, cleanUp, con);
  }

  /** With cleanUp deletes the rows the example selects; then inserts the members. */
  private void replaceMembers(BusinessObject example, List<? extends BusinessObject> members, boolean cleanUp,
      Connection con) throws SQLException, ApiException {
    if (cleanUp) {
      example.delete(con);
    }
    try {
      for (BusinessObject member : members) {
        member.insert(con);
      }
    } catch (DatabaseException e) {
      throw wrapException("Cannot save the members of the workflow template", e);
    }
  }

  /** The managers of the entries (their columns: "userid", "usergroupid", "genericusergroupid"). */
  protected List<WorkflPfManager> preparePortfolioManagers(List<Map<String, Object>> entries) {
    List<WorkflPfManager> managers = new ArrayList<>();
    for (Map<String, Object> entry : entries == null ? List.<Map<String, Object>>of() : entries) {
      WorkflPfManager manager = new WorkflPfManager();
      manager.setValues(entry);
      managers.add(manager);
    }
    return managers;
  }

  /** Gives the managers to the portfolios of the template; with cleanUp they replace its managers. */
  protected void updatePortfolioManagers(Long templateId, List<WorkflPfManager> managers, boolean cleanUp,
      RequestContext ctx, Connection con) throws SQLException, ApiException {
    managers.forEach(manager -> manager.setWorkflowId(templateId));
    WorkflPfManager example = new WorkflPfManager();
    example.setWorkflowId(templateId);
    replaceMembers(example, managers, cleanUp, con);
  }

  /** The observers of the entries (see {@link #preparePortfolioManagers}). */
  protected List<WorkflPfObserver> preparePortfolioObservers(List<Map<String, Object>> entries) {
    List<WorkflPfObserver> observers = new ArrayList<>();
    for (Map<String, Object> entry : entries == null ? List.<Map<String, Object>>of() : entries) {
      WorkflPfObserver observer = new WorkflPfObserver();
      observer.setValues(entry);
      observers.add(observer);
    }
    return observers;
  }

  /** Gives the observers to the portfolios of the template; with cleanUp they replace its observers. */
  protected void updatePortfolioObservers(Long templateId, List<WorkflPfObserver> observers, boolean cleanUp,
      RequestContext ctx, Connection con) throws SQLException, ApiException {
    observers.forEach(observer -> observer.setWorkflowId(templateId));
    WorkflPfObserver example = new WorkflPfObserver();
    example.setWorkflowId(templateId);
    replaceMembers(example, observers, cleanUp, con);
  }

  /**
   * Gives the closures (their columns: "emailaddress", "title", "subject", "adddocuments", ...) to
   * the portfolios of the template; with cleanUp they replace its closures.
   */
  protected void updateClosures(Long templateId, List<Map<String, Object>> entries, boolean cleanUp,
      RequestContext ctx, Connection con) throws SQLException, ApiException {
    List<WorkflPfClosure> closures = new ArrayList<>();
    for (Map<String, Object> entry : entries == null ? List.<Map<String, Object>>of() : entries) {
      WorkflPfClosure closure = new WorkflPfClosure();
      closure.setValues(entry);
      closure.setWorkflowId(templateId);
      closures.add(closure);
    }
    WorkflPfClosure example = new WorkflPfClosure();
    example.setWorkflowId(templateId);
    replaceMembers(example, closures, cleanUp, con);
  }

  /**
   * Saves the forms ("name", "definition"): one with a "formid" is updated, another is added to the
   * organisation and its new id put into it as "formid". The request data is not needed.
   */
  protected void updateForms(List<Map<String, Object>> forms, Map<String, Object> data, RequestContext ctx,
      Connection con) throws SQLException, ApiException {
    try {
      for (Map<String, Object> entry : forms == null ? List.<Map<String, Object>>of() : forms) {
        Form form = new Form();
        form.setValues(entry);
        if (entry.get("formid") != null) {
          Form example = new Form();
          example.setId(Long.valueOf(String.valueOf(entry.get("formid"))));
          example.setOrgId(getAccountId());
          form.update(example, con);
        } else {
          form.setOrgId(getAccountId());
          form.insert(con);
          entry.put("formid", form.getId());
        }
      }
    } catch (DatabaseException e) {
      throw wrapException("Cannot save the forms of the workflow template", e);
    }
  }

  /**
   * Saves the steps ("name", and "formid" or "formindex", the index of a form of the forms saved)
   * in their order; with cleanUp they replace the template's steps. forPortfolio is false for a
   * template, the only use; the request data is not needed.
   */
  protected void updateSteps(Long templateId, List<Map<String, Object>> entries, List<Map<String, Object>> forms,
      Map<String, Object> data, boolean cleanUp, boolean forPortfolio, RequestContext ctx, Connection con)
      throws SQLException, ApiException {
    List<WorkflowStep> steps = new ArrayList<>();
    for (Map<String, Object> entry : entries == null ? List.<Map<String, Object>>of() : entries) {
      WorkflowStep step = new WorkflowStep();
      step.setValues(entry);
      step.setWorkflowId(templateId);
      step.setStepIndex(Long.valueOf(steps.size()));
      if (entry.get("formindex") != null) {
        Object formId = forms.get(Integer.parseInt(String.valueOf(entry.get("formindex")))).get("formid");
        step.setFormId(Long.valueOf(String.valueOf(formId)));
      }
      steps.add(step);
    }
    WorkflowStep example = new WorkflowStep();
    example.setWorkflowId(templateId);
    replaceMembers(example, steps, cleanUp, con);
  }

  /** The context of the name in the organisation, null for none. */
  protected WorkflowContext getContextByName(String name, RequestContext ctx, Connection con) throws SQLException {
    return new WorkflowContextDao(ctx, getDataSource()).findByName(name, getAccountId(), con);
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
