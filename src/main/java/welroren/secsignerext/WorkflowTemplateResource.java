/*
 * Serves the current account's workflow templates over a REST path. loadPageState answers reads
 * based on how many path parameters there are. loadWorkflowList handles creating a template,
 * updating a single template and reordering templates, and deleteWorkflows removes templates.
 * Results go into the inherited pageData map, and workflow rows are read and written through
 * PermalinkService. Create and update then call updateTemplateMembers, which rebuilds documents,
 * editors, users, managers, observers, closures, forms and steps from the request body. Create,
 * update and delete end by invalidating the account's workflow cache.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.secpki.bo.EmailInbox;
import welroren.secsignersigg.CollectionUtils;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

public class WorkflowTemplateResource extends WorkflowListBase {

  public WorkflowTemplateResource(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected Set<Integer> getWorkflowIds() {

    // Returns the inherited field unchanged; this class never assigns it.
    return workflowIds;
  }

  @Override
  protected void loadPageState(
      final RequestContext ctx,
      final Connection con)
      throws SQLException, WorkflowException, ApiException {

    // One path segment means template ids. If a Context query parameter is present instead, it
    // means templates that have no context, because getTemplatesByContext(null) filters on a null
    // WorkflowContextId.
    if (getParamCount() == 1) {
      // /{ids} or all templates of a context
      if (hasParameter(new String[] {
          "Context"
      }))
        pageData = getTemplatesByContext(null, ctx, con);
      else
        pageData = getTemplateDetails(getIds(0), ctx, con);
    }
    else if (getParamCount() == 2) {
      // /{name}/searchpattern
      // /{context}/contextname
      // /{users}/id
      final String type = getParamAt(0);
      // Matched case-insensitively, so a first segment of "name" or "NAME" both start a name
      // search.
      if ("Name".equalsIgnoreCase(type)) {
        pageData = getTemplatesByName(getParamAt(1), ctx, con);
      }
      else if ("Context".equalsIgnoreCase(type))
        pageData = getTemplatesByContext(getParamAt(1), ctx, con);
      else {
        // Any other first segment names user kinds, and the second segment must then be the
        // numeric template id read by getLongParameter(1).
        final Long id = getLongParameter(1);
        // Spaces are turned into '+' before splitting, so "Creator Editor" and "Creator+Editor"
        // both yield the kinds Creator and Editor.
        final String[] users =
            StringUtil.split(type.replace(' ', '+'), '+');

        if (users == null || users.length < 1)
          throw badRequest();

        // Each kind merges its entries into the existing pageData, and a key repeated by a later
        // kind overwrites the earlier value. One unknown kind ends the request with badRequest
        // even after earlier kinds were merged.
        for (final String user : users) {
          if ("Creator".equalsIgnoreCase(user))
            pageData.putAll(getCreators(id, ctx, con));
          else if ("Editor".equalsIgnoreCase(user))
            pageData.putAll(getEditors(id, ctx, con));
          else if ("User".equalsIgnoreCase(user))
            pageData.putAll(getUsers(id, ctx, con));
          else
            throw badRequest();
        }
      }
    }
    else if (getParamCount() == 0) {
      // get a list of current workflows
      pageData = getTemplateList(ctx, con);
    }
    else
      throw unsupportedOperation();

    // A result with more than one entry is rebuilt into a LinkedHashMap in the key order
    // matchingKeys returns for the lowercased "datecreated" property. Keys it does not return are
    // left out; an empty or single-entry result stays as it is.
    if (pageData.size() > 1) {
      final String sortkey = "DateCreated";
      // now sort results, according to given property name
      final Map<String, Object> map = new LinkedHashMap<>();
      for (final String key : matchingKeys(pageData, sortkey.toLowerCase())) {
        map.put(key, pageData.get(key));
      }
      pageData = map;
    }
  }

  @Override
  protected void loadWorkflowList(
      final RequestContext ctx,
      final Connection con)
      throws SQLException, WorkflowException, ApiException {

    // With a single id in the path, that template is updated and its state before the change is
    // returned. Without an id, an "order" parameter reorders templates and leaves pageData
    // untouched; anything else creates a new template.
    if (isSingle()) {
      final Long templateId = getLongParameter(0);
      pageData = updateTemplate(templateId, ctx, con);
    }
    else if (containsParameter("order"))
      updateTemplateOrder(getListParameter("order"), ctx, con);
    else
      pageData = createTemplate(ctx, con);
  }

  @Override
  protected void deleteWorkflows(
      final RequestContext ctx,
      final Connection con)
      throws SQLException, WorkflowException, ApiException {

    // /{id}
    if (isSingle()) {
      // A null result from getIds is answered with 400 before any permission check or deletion.
      final Long[] ids = getIds(0);
      if (ids == null)
        throw new ApiException("Could not get IDs from url parameter in REST url '" + getUrl() + "'.",
            400);

      deleteTemplates(ids, ctx, con);
    }
    else
      throw unsupportedOperation();
  }

  @Override
  public StringBuilder getPageTemplate() {

    // this is a data only page
    return null;
  }

  private final Map<String, Object> getTemplateDetails(
      final Long[] ids,
      final RequestContext ctx,
      final Connection con)
      throws SQLException, WorkflowException, ApiException {

    // A null or empty id array yields Collections.emptyMap, which is immutable.
    if (ids != null && ids.length >= 1) {
      // in case of single ID, check permission and return its details
      if (ids.length == 1) {
        // A single id returns the template's own map built with flag false. Several ids return one
        // map per id, keyed by the id's string form and built with flag true. Each id's permission
        // is checked before its template is loaded.
        checkTemplatePermission(ids[0],
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
            true,
            true,
            false,
            ctx,
            con);
        return buildTemplateMap(getWorkflow(ids[0], ctx, con), false, ctx, con);
      }
      // for multiple templates, collect the data per template id
      else {
        final Map<String, Object> result = new HashMap<>();
        for (final Long id : ids) {
          // check permissions
          checkTemplatePermission(id,
              "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
              true,
              true,
              false,
              ctx,
              con);
          final Workflow tmplt = getWorkflow(id, ctx, con);
          result.put(String.valueOf(id), buildTemplateMap(tmplt, true, ctx, con));
        }
        return result;
      }
    }
    else
      return Collections.emptyMap();
  }

  private final void deleteTemplates(
      final Long[] ids,
      final RequestContext ctx,
      final Connection con)
      throws WorkflowException, SQLException, ApiException {

    // A null array deletes nothing and leaves the cache alone. Otherwise each id is
    // permission-checked and then deleted for the current account, and the cache is invalidated
    // once after the loop.
    if (ids != null) {
      final Long agId = getAccountId();
      final PermalinkService bo = new PermalinkService(ctx, getDataSource());
      for (final Long element : ids) {
        // check permission
        checkTemplatePermission(element,
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
            true,
            false,
            true,
            ctx,
            con);

        bo.delete(element,
          agId,
          con);
      }
      clearCache();
    }
  }

  // ---------------------------------------------------------------------------
  // ----- templates

  private final Map<String, Object> getTemplateList(
      final RequestContext ctx,
      final Connection con)
      throws SQLException, WorkflowException, ApiException {

    // check permission
    checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", ctx, con);

    final Map<String, Object> result = new HashMap<>();
    final PermalinkService pls = new PermalinkService(ctx, getDataSource());

    // The query object carries the filters: current account, template rows only, deleted rows
    // excluded.
    final Workflow qry = new Workflow();
    qry.setOrgId(getAccountId());
    qry.setTemplate(Boolean.TRUE);
    qry.setDeleted(Boolean.FALSE);

    // Results go into a HashMap keyed by id string, so their order is unspecified until
    // loadPageState sorts them.
    final List<Workflow> templates = pls.find(qry, con);
    for (final Workflow tmplt : templates) {
      result.put(String.valueOf(tmplt.getId()), buildTemplateMap(tmplt, true, ctx, con));
    }
    return result;
  }

  private final Map<String, Object> getTemplatesByContext(
      final String contextName,
      final RequestContext ctx,
      final Connection con)
      throws SQLException, WorkflowException, ApiException {

    // check permission
    checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", ctx, con);
    // The LinkedHashMap keeps the query's ascending wrkflContextIndex order, although
    // loadPageState reorders any result with more than one entry. Entries here come from toMap
    // rather than buildTemplateMap.
    final Map<String, Object> result = new LinkedHashMap<>();

    // search templates
    final PermalinkService pls = new PermalinkService(ctx, getDataSource());
    final Workflow qry = new Workflow();
    qry.setOrgId(getAccountId());
    qry.setOrderBy("wrkflContextIndex ASC");
    qry.setTemplate(Boolean.TRUE);
    qry.setDeleted(Boolean.FALSE);

    // check if context name has been given
    if (StringUtil.isEmpty(contextName))
      // add contextId filter to statement
      qry.setNullColumns(new String[] {
          "WorkflowContextId"
      });
    else {
      // A non-empty name with no matching context is answered with 404; an empty or null name
      // instead selects templates whose WorkflowContextId is null.
      final WorkflowContext ctxt = getContextByName(contextName, ctx, con);
      if (ctxt == null)
        throw new ApiException("Could not find a context with name '" + contextName + "'.", 404);
      qry.setContextId(ctxt.getId());
    }

    final List<Workflow> templates = pls.find(qry, con);

    for (final Workflow tmplt : templates) {
      result.put(String.valueOf(tmplt.getId()), toMap(tmplt));
    }
    return result;
  }

  private final Map<String, Object> getTemplatesByName(
      final String pattern,
      final RequestContext ctx,
      final Connection con)
      throws ApiException, SQLException, WorkflowException {

    // check permission
    checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", ctx, con);

    // search templates
    final Workflow qry = new Workflow();
    qry.setOrgId(getAccountId());
    qry.setTemplate(Boolean.TRUE);
    qry.setDeleted(Boolean.FALSE);

    try {
      qry.setTableName("Workflow");
      // Lowercasing both the column and the pattern and wrapping the pattern in '%' gives a
      // case-insensitive substring match. For example, pattern "Inv" becomes "%inv%" and matches a
      // short name such as "Invoice 2".
      qry.setColumnFunction("shortName", BusinessObject.LOWER);
      final String pattern2 = pattern.toLowerCase();
      qry.addCondition("shortName", BusinessObject.LIKE, ('%') + (pattern2) + ('%'));
    }
    catch (final Exception e) {
      // Any failure while building the condition, including a null pattern reaching toLowerCase,
      // is wrapped into the API error.
      throw wrapException("Cannot search for workflow templates in database table "
          +
          "Workflow for pattern '" + pattern + "'", e);
    }

    final Map<String, Object> result = new HashMap<>();
    final PermalinkService pls = new PermalinkService(ctx, getDataSource());
    final List<Workflow> templates = pls.find(qry, con);
    for (final Workflow tmplt : templates) {
      result.put(String.valueOf(tmplt.getId()), buildTemplateMap(tmplt, true, ctx, con));
    }
    return result;
  }

  private final Map<String, Object> createTemplate(
      final RequestContext ctx,
      final Connection con)
      throws ApiException, SQLException, WorkflowException {

    // check permission
    checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", ctx, con);

    // buildWorkflow reads the template from the request, and an empty short name is rejected with
    // 400 before anything is stored.
    final Workflow tmplt = buildWorkflow(false, true, ctx, con);
    // parameter validity checks
    if (StringUtil.isEmpty(tmplt.getShortName()))
      throw new ApiException("Cannot save template. No template name specified.",
          400);

    Log.notice("Creating a workflow template with short name '" +
        (tmplt.getShortName()) + "'.");
    // The stored row is always a template that is neither started nor finished, whatever the
    // request carried.
    tmplt.setTemplate(Boolean.TRUE);
    tmplt.setStarted(Boolean.FALSE);
    tmplt.setFinished(Boolean.FALSE);

    final PermalinkService pls = new PermalinkService(ctx, getDataSource());

    // check account admin settings
    final WorkflowConf agConfig = getWorkflowConf(getAccountId(), ctx, con);
    // The clash check applies only when the account's workflow configuration sets unique names.
    // findByShortName searches the whole account, so a single existing match is enough to reject
    // the request with 400.
    if (agConfig != null && Boolean.TRUE.equals(agConfig.getUniqueWorkflowNames())
        && !pls.findByShortName(tmplt.getShortName(), getAccountId(), con).isEmpty())
          throw new ApiException("There already exists at least one workflow with the name '"  + tmplt.getShortName() + "'. But "
               + "workflow names must be unique according to the workflow configuration.", 400);
          
    // create email inbox for workflow, if given
    final String emailAddress = getFirstParameter(new String[] {
        "mailinboxaddress"
    })
        ;
    // An inbox is linked only if an address was sent and the server has email inboxes enabled;
    // saveMailInbox reuses an existing inbox with the same address.
    if (StringUtil.isNotEmpty(emailAddress) && ctx.getServerConfig().isEmailInboxEnabled())
      tmplt.setEmailInboxId(saveMailInbox(emailAddress, ctx, con));

    // insert new template
    try {
      // Database, workflow and SQL failures of the insert are all wrapped with the same message.
      pls.insert(tmplt, con);
    }
    catch (final DatabaseException e) {
      throw wrapException("Cannot save new workflow or workflow template",
          e);
    }
    catch (final WorkflowException e) {
      throw wrapException("Cannot save new workflow or workflow template",
          e);
    }
    catch (final SQLException e) {
      throw wrapException("Cannot save new workflow or workflow template",
          e);
    }

    // Save also all members (documents, editors, users,...)
    updateTemplateMembers(tmplt.getId(), false, ctx, con);
    // tmplt.getId() is read after the insert, so members are attached to the id the insert left on
    // the object. cleanUp is false because a new template has nothing to detach, and the cache is
    // cleared afterwards.
    clearCache();

    return toMap(tmplt);
  }

  private final void updateTemplateDocuments(
      final Long templateId,
      final List<Long> docIds,
      final boolean cleanUp,
      final RequestContext ctx,
      final Connection con)
      throws ApiException, WorkflowException, SQLException {

    checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", ctx, con);

    Objects.requireNonNull(templateId, "Cannot update template document ids. Workflow template id is null.");
    Log.debug("Update workflow template documents for workflow " + templateId);

    final DocTemplateService ds = new DocTemplateService(ctx, getDataSource());

    // With cleanUp, every document template currently tied to this template is detached by setting
    // its workflowid to null. update takes the new values as its first argument and the filter as
    // its second.
    if (cleanUp) {
      final WorkflDocTmplt find = new WorkflDocTmplt();
      find.setWorkflowId(templateId);
      final WorkflDocTmplt upd = new WorkflDocTmplt();
      upd.setNullColumns(new String[] {
          "workflowid"
      });
      try {
        // detach existing workflow template documents from current template
        ds.update(upd, find, con);
      }
      catch (final DatabaseException e) {
        throw wrapException("Cannot detach existing workflow"
            +
            " template documents for workflow with id '" + templateId + "'", e);
      }
    }

    // now update document ids, if given
    if (CollectionUtils.isNullOrEmpty(docIds)) {
      // When no ids are given the method stops here, so after a clean-up the template has no
      // documents at all.
      Log.debug("No workflow template documents given to be assigned to workflow " + templateId);
      return;
    }

    Log.debug("Update workflow template documents " +
        docIds + " and assign to workflow " + templateId);

    // set templates to given workflow
    final WorkflDocTmplt find = new WorkflDocTmplt();
    find.setWorkflowId(templateId);

    final WorkflDocTmplt upd = new WorkflDocTmplt();
    try {
      // The arguments keep the values-then-filter order: find supplies the new workflowId, and upd
      // restricts the rows to the given document template ids. For example, docIds [5, 7] with
      // cleanUp first detaches all documents, then reattaches only 5 and 7.
      upd.addCondition("workflDocTmpltId", BusinessObject.IN, docIds);
      final long updated = ds.update(find, upd, con);
      Log.debug("Updated " + updated + " workflow template documents.");
    }
    catch (final DatabaseException e) {
      throw wrapException("Cannot update document ids", e);
    }
  }

  private final Map<String, Object> updateTemplate(
      final Long templateId,
      final RequestContext ctx,
      final Connection con)
      throws ApiException, SQLException, WorkflowException {

    // The general update permission is checked first; after the null-id check returns 400, the
    // template-specific permission follows.
    checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", ctx, con);

    if (templateId == null)
      throw new ApiException("Cannot update workflow template. Workflow template ID is null.",
          400);

    checkTemplatePermission(templateId,
        "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
        true,
        false,
        true,
        ctx,
        con);

    // get existing workflow
    final PermalinkService pls = new PermalinkService(ctx, getDataSource());

    // The stored row is loaded before the update because the method returns this earlier state
    // rather than the new one.
    final Workflow tmpltOld = pls.load(templateId, con);
    final Workflow tmplt = buildWorkflow(true, true, ctx, con);

    final Workflow find = new Workflow();
    find.setId(templateId);
    final String emailAddress =
        getFirstParameter(new String[] {
            "mailinboxaddress"
        });
    // Without a usable address the inbox link is cleared. emailInboxId is appended to any null
    // columns buildWorkflow already set, so if two columns were marked, the update nulls those two
    // and the inbox id.
    if (StringUtil.isNotEmpty(emailAddress) && ctx.getServerConfig().isEmailInboxEnabled())
      tmplt.setEmailInboxId(saveMailInbox(emailAddress, ctx, con));
    else {
      // reset the email inbox together with the other null properties
      String[] nullProperties = new String[] { "emailInboxId" };
      if (tmplt.getNullColumns() != null) {
        nullProperties =
            ArrayUtil.concat(tmplt.getNullColumns(),
                nullProperties);
      }
      tmplt.setNullColumns(nullProperties);
    }

    try {
      // The update is filtered only by id, through the find object holding templateId.
      pls.update(tmplt, find, con);
    }
    catch (final DatabaseException e) {
      throw wrapException("Cannot update workflow or workflow template", e);
    }
    catch (final WorkflowException e) {
      throw wrapException("Cannot update workflow or workflow template", e);
    }
    catch (final SQLException e) {
      throw wrapException("Cannot update workflow or workflow template", e);
    }
    // For documents, cleanUp true detaches the existing ones before the new ids are assigned; the
    // same flag goes to every other member update.
    updateTemplateMembers(templateId, true, ctx, con);

    // propagate changes to workflow cache
    clearCache();

    // return workflow prior to modification
    return toMap(tmpltOld);
  }

  private final void updateTemplateOrder(
      final List<Long> ids,
      final RequestContext ctx,
      final Connection con)
      throws ApiException, WorkflowException, SQLException {

    checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", ctx, con);

    Log.debug("Update signature portal template order.");
    // Each id gets its list position as its index, so ids [12, 4, 9] store indexes 0, 1 and 2.
    // Permission is checked per id just before its update, and a null or empty list changes
    // nothing.
    if (CollectionUtils.isNotEmpty(ids)) {
      final PermalinkService pls = new PermalinkService(ctx, getDataSource());
      int cnt = 0;
      for (final Long id : ids) {
        checkTemplatePermission(id,
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
            true,
            false,
            true,
            ctx,
            con);

        final Workflow find = new Workflow();
        find.setId(id);

        final Workflow upd = new Workflow();
        upd.setIndex(Long.valueOf(cnt++));
        try {
          pls.update(upd, find, con);
        }
        catch (final DatabaseException e) {
          throw wrapException("Cannot update workflow dtemplate order", e);
        }
      }
    }
  }

  private final Long saveMailInbox(
      final String emailAddress,
      final RequestContext ctx,
      final Connection con)
      throws ApiException {

    final EmailInbox emailInbox = new EmailInbox();
    final EmailInboxService es = new EmailInboxService(ctx, getDataSource());
    // insert mail address
    emailInbox.setAddress(emailAddress);
    try {
      // check if already existing
      if (es.count(emailInbox, con) == 0L) {
        es.insert(emailInbox, con);
      }
      else {
        emailInbox.setId(es.findFirst(emailInbox, con).getId());
      }
    }
    catch (final DatabaseException e) {
      throw wrapException("Cannot save new email inbox",
          e);
    }
    catch (final WorkflowException e) {
      throw wrapException("Cannot save new email inbox",
          e);
    }
    catch (final SQLException e) {
      throw wrapException("Cannot save new email inbox",
          e);
    }
    // For a newly inserted inbox, the id is the one on the object after the insert.
    return emailInbox.getId();
  }

  private final void updateTemplateMembers(
      final Long templateId,
      final boolean cleanUp,
      final RequestContext ctx,
      final Connection con)
      throws WorkflowException, SQLException, ApiException {

    // Every member list below is read from this request body map, apart from the closures, which
    // call getRequestData again.
    final Map<String, Object> map = getRequestData();

    // update documents with workflow template
    updateTemplateDocuments(templateId,
      ContextMapUtil.getLongList(map, "docids"),
      cleanUp,
      ctx,
      con);

    // update template editors
    final List<Map<String, String>> newEds = new ArrayList<>();
    // Editors are gathered from three request sources in this order: plain user names tagged
    // user_type user, group names tagged group, and a list of maps that must carry both name and
    // user_type.
    final List<String> newEdSingleUsers =
        getStringListParameter("templateeditors_users");
    final List<String> newEdGroups =
        getStringListParameter("templateeditors_groups");
    final List<Map<String, String>> newEdUsers =
        ContextMapUtil.getList(map, "templateeditors");
    if (CollectionUtils.isNotEmpty(newEdSingleUsers))
      for (final String user : newEdSingleUsers) {
        final Map<String, String> uvalues = new HashMap<>();
        uvalues.put("name",
          user);
        uvalues.put("user_type",
          "user");
        newEds.add(uvalues);
      }
    if (CollectionUtils.isNotEmpty(newEdGroups)) {
      for (final String group : newEdGroups) {
        final Map<String, String> gvalues = new HashMap<>();
        gvalues.put("name",
          group);
        gvalues.put("user_type",
          "group");
        newEds.add(gvalues);
      }
    }
    if (CollectionUtils.isNotEmpty(newEdUsers)) {
      for (final Map<String, String> values : newEdUsers) {
        // A map missing either key rejects the request with 400. Only those two keys are copied,
        // so any other entries in the map are dropped.
        if (values.get("name") == null ||
            values.get("user_type") == null)
          throw new ApiException("The template editor " +
              values + " has not specified a name or a type.",
              400);
        final Map<String, String> svs = new HashMap<>();
        svs.put("name",
          values.get("name"));
        svs.put("user_type",
          values.get("user_type"));
        newEds.add(svs);
      }
    }
    // The combined list can hold the same name twice if it arrived through more than one source;
    // nothing here removes duplicates.
    updateTemplateEditors(templateId, newEds, cleanUp, ctx, con);

    // update template users
    final List<Map<String, String>> newUsers = new ArrayList<>();
    // Template users are gathered the same three-source way from the templateusers keys, and
    // malformed maps are rejected the same way.
    final List<String> newBUsSingleUsers =
        getStringListParameter("templateusers_users");
    final List<String> newBUsGroups =
        getStringListParameter("templateusers_groups");
    final List<Map<String, String>> newBUsUsers =
        ContextMapUtil.getList(map, "templateusers");
    if (CollectionUtils.isNotEmpty(newBUsSingleUsers))
      for (final String user : newBUsSingleUsers) {
        final Map<String, String> uvalues = new HashMap<>();
        uvalues.put("name",
          user);
        uvalues.put("user_type",
          "user");
        newUsers.add(uvalues);
      }
    if (CollectionUtils.isNotEmpty(newBUsGroups)) {
      for (final String group : newBUsGroups) {
        final Map<String, String> gvalues = new HashMap<>();
        gvalues.put("name",
          group);
        gvalues.put("user_type",
          "group");
        newUsers.add(gvalues);
      }
    }
    if (CollectionUtils.isNotEmpty(newBUsUsers)) {
      for (final Map<String, String> values : newBUsUsers) {
        if (values.get("name") == null ||
            values.get("user_type") == null)
          throw new ApiException("The template user " +
              values + " has not specified a name or a type.",
              400);
        final Map<String, String> svs = new HashMap<>();
        svs.put("name",
          values.get("name"));
        svs.put("user_type",
          values.get("user_type"));
        newUsers.add(svs);
      }
    }
    updateTemplateUsers(templateId, newUsers, cleanUp, ctx, con);

    // update template portfolio managers
    updatePortfolioManagers(templateId, preparePortfolioManagers(ContextMapUtil.getList(map, "portfoliomanagers")),
        cleanUp, ctx, con);

    // update template portfolio observers/auditors
    updatePortfolioObservers(templateId, preparePortfolioObservers(ContextMapUtil.getList(map, "portfolioobservers")),
        cleanUp, ctx, con);

    // update template closures
    updateClosures(templateId, ContextMapUtil.getList(getRequestData(), "closures"), cleanUp, ctx, con);

    // update forms for workflow
    final List currentForms =
        ContextMapUtil.getList(map, "forms");
    // Forms are updated before steps, and the same forms list is then passed to updateSteps.
    updateForms(currentForms, map, ctx, con);

    // save workflow steps and step forms to workflow template
    updateSteps(templateId, ContextMapUtil.getList(map, "steps"), currentForms, map, cleanUp, false, ctx, con);
  }

  private final void clearCache() throws ApiException {

    final Long agId = getAccountId();
    // Invalidates the cache entry keyed by the current account id rather than by a single template
    // id.
    getCache().invalidate(agId);
  }
}
