package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;

/**
 * Page for one workflow portfolio, or for starting a workflow from a template. It sets the
 * editMode, notStarted and markedForResubmission flags that getPageTemplate uses to choose the
 * HTML blocks.
 */
public class WorkflowPortfolioPage extends SignaturePortalBase {

  private final static String[] permissionNames = new String[] {
      "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"
  };

  protected boolean editMode;
  protected boolean notStarted;
  protected boolean markedForResubmission;

  public WorkflowPortfolioPage(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected void loadPageState(
      final RequestContext ctx,
      final Connection con)
      throws SQLException, WorkflowException, ApiException {

    // Path values are read first. The named query parameters further down may replace them, but
    // only if the path value is empty or both values are equal.
    String templateId =
        getFirstParameter(new String[] {
            "tid"
        })
            ;
    // if we have an ID of an existing portfolio, load it
    String portfolioId =
        getFirstParameter(new String[] {
            "pid"
        })
            ;
    String selectedStepId =
        getFirstParameter(new String[] {
            "sid"
        })
            ;
    String workflowId =
        getFirstParameter(new String[] {
            "wfid"
        })
            ;

    if (hasParameter(new String[] {
        "Portfolio"
    })) {
      // If a path "pid" was given, a different "Portfolio" query value is rejected with 409
      // instead of one of them winning. Template, Workflow and WorkflowStep below follow the same
      // rule.
      final String par = getParameter("Portfolio");
      if (StringUtil.isNotEmpty(portfolioId) && !portfolioId.equals(par)) {
        throw new ApiException("The portfolio id parameter in url does not match the get parameter in query.",
            409);
      }
      portfolioId = par;
    }

    if (hasParameter(new String[] {
        "Template"
    })) {
      final String par = getParameter("Template");
      if (StringUtil.isNotEmpty(templateId) && !templateId.equals(par)) {
        throw new ApiException("The workflow template id parameter in url does not match the get parameter in query.",
            409);
      }
      templateId = par;
    }

    if (hasParameter(new String[] {
        "Workflow"
    })) {
      final String par = getParameter("Workflow");
      if (StringUtil.isNotEmpty(workflowId) && !workflowId.equals(par)) {
        throw new ApiException("The workflow id parameter in url does not match the get parameter in query.",
            409);
      }
      workflowId = par;
    }

    if (hasParameter(new String[] {
        "WorkflowStep"
    })) {
      final String par = getParameter("WorkflowStep");
      if (StringUtil.isNotEmpty(selectedStepId) && !selectedStepId.equals(par)) {
        throw new ApiException("The workflow step id parameter in url does not match the get parameter in query.",
            409);
      }
      selectedStepId = par;
    }

    // pf stays null when no portfolio id is given. Permission checks take the first case that
    // applies: portfolio (plus step, if a step id is given), then template, then any one of
    // permissionNames.
    WorkflPortfolio pf = null;
    if (StringUtil.isNotEmpty(portfolioId)) {
      // A non-numeric portfolio id makes Long.valueOf throw NumberFormatException.
      final Long pid = Long.valueOf(portfolioId);
      // load portfolio
      pf = getPortfolio(pid, ctx, con);
      // check if portfolio belongs to given workflow id
      if (workflowId != null) {
        if (pf.getWorkflowId() == null || !workflowId.equals(pf.getWorkflowId().toString())) {
          throw new ApiException("The workflow id parameter in url does not match the workflow id of the portfolio.",
              409);
        }
      }
      else if (pf.getWorkflowId() != null) {
        // With no workflow id in the request, it is taken from the portfolio so that "wfid" in
        // pageData matches the portfolio.
        workflowId = pf.getWorkflowId().toString();
      }
      // These checks run before super.loadPageState, so no page data is gathered for a caller who
      // is denied.
      checkPortfolioPermission(pf,
          null,
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
          false,
          true,
          ctx,
          con);
      // The step check is made in addition to the portfolio check, not instead of it.
      if (StringUtil.isNotEmpty(selectedStepId)) {
        checkPortfolioPermission(pf,
            Long.valueOf(selectedStepId),
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
            false,
            true,
            ctx,
            con);
      }
    }
    else if (StringUtil.isNotEmpty(templateId))
      checkTemplatePermission(Long.valueOf(templateId),
        "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
        false,
        true,
        true,
        ctx,
        con);
    else
      checkAnyPermission(permissionNames, ctx, con);

    // load page data
    super.loadPageState(ctx, con);

    // check if a context is given for the new workflow
    if (hasParameter(new String[] {
        "Context"
    })) {
      String contextId = getParameter("Context");
      // A numeric "Context" value is taken as a context id and replaced by that context's name.
      // Any other value is used as a name unchanged.
      if (contextId != null && contextId.matches("\\d+")) {
        final WorkflowContext paramCtx = getContext(Long.valueOf(Long.parseLong(contextId)), ctx, con);
        contextId = paramCtx == null ? null : paramCtx.getName();
      }
      pageData.put("contextwf", contextId);
    }
    else {
      pageData.put("contextwf", null);
    }
    // Only the preset page (WorkflowPresetPage) gives a preset.
    pageData.put("wfPresetId", null);

    // check if a context is given by the template
    if (StringUtil.isNotEmpty(templateId)) {
      // A template's own context is written after the "Context" parameter, so it overrides it.
      // This only happens when both the template and its context exist.
      final Workflow tmplt = getWorkflow(Long.valueOf(templateId), ctx, con);
      if (tmplt != null && tmplt.getContextId() != null) {
        final WorkflowContext wctx = getContext(tmplt.getContextId(), ctx, con);
        if (wctx != null) {
          pageData.put("contextwf", wctx.getName());
        }
      }
    }

    // Null stays null, and strings pass through unchanged.
    pageData.put("wfid", workflowId == null ? workflowId : workflowId.toString());
    pageData.put("tid", templateId == null ? templateId : templateId.toString());
    pageData.put("pid", portfolioId == null ? portfolioId : portfolioId.toString());
    pageData.put("sid", selectedStepId == null ? selectedStepId : selectedStepId.toString());

    // prepare edit mode (detail page)
    editMode = hasParameter(new String[] {
        "Edit"
    });
    // notStarted is also true when there is no portfolio, which is the case for a new workflow.
    notStarted = PortfolioUtils.isNotStarted(pf) || pf == null;
    // state 45: portfolio has been refused
    markedForResubmission = pf != null && pf.getStatus().intValue() == 45;

    // if portfolio is marked for resubmission
    if (markedForResubmission)
      try {
        assert pf != null;
        // This creates the resubmission portfolio and completes the refused step. ApiException and
        // DatabaseException are only logged, so the page still renders, just without the
        // resubmission keys. SQLException and WorkflowException still propagate.
        pageData.putAll(buildResubmissionData(pf, ctx, con));
      }
      catch (ApiException | DatabaseException e) {
        Log.error("Error while gathering information for portfolio resubmission: " + e.getMessage());
      }

    // if portfolio is in resubmission
    if (pf != null && pf.getOldPortfolioId() != null) {
      // A portfolio with an old portfolio id is itself a resubmission copy. It is always shown in
      // edit and resubmission mode and counts as started, overriding the flags set above.
      final Map<String, Object> resubData = getResubmissionInfo(pf, ctx, con);
      pageData.putAll(resubData);
      editMode = true;
      markedForResubmission = true;
      notStarted = false;
    }

    // update flags
    pageData.put("editmode", editMode);
    pageData.put("markedforresubmission", markedForResubmission);
    pageData.put("portfoliostarted", !notStarted);

    // Runs last so that it sees the complete pageData.
    SignaturePortalBase.checkStartPermission(pageData, ctx, permissionChecker, con);
  }

  /**
   * This method prepares the data for the resubmission of the given
   * refused PF. It creates the new portfolio for the resubmission and
   * marks the given PF as resubmitted.
   * 
   * @param pf The refused portfolio.
   * @param ctx The request context.
   * @param con The open database connection.
   * @return The generated data.
   * @throws SQLException
   * @throws WorkflowException
   * @throws ApiException if the PF is not refused or the user lacks permission
   * @throws DatabaseException
   */
  @NotNull
  protected Map<String, Object> buildResubmissionData(
      @NotNull final WorkflPortfolio pf,
      final RequestContext ctx,
      final Connection con)
      throws SQLException, WorkflowException, ApiException, DatabaseException {

    Objects.requireNonNull(pf, "Given portfolio must not be null.");

    final Map<String, Object> resubData = new HashMap<>();
    final Long oldPfId = pf.getId();

    // Only state 45 (refused, as noted above) is accepted. Any other state gets 403.
    if (pf.getStatus().intValue() != 45)
      throw new ApiException("The portfolio with ID '" + oldPfId
          + "' is not in the correct state: only refused portfolios can be used for resubmission.",
          403);

    // check permissions (for resubmission)
    if (!pf.hasPermission(getPermission())
        && !hasPortfolioPermission(pf, getPermission(), ctx, con))
      throw new ApiException("You don't have permission to use portfolio with ID '" + oldPfId
          + "' for resubmission.", 403);

    // first, reset workflow and copy necessary data to new workflow
    final WorkflPortfolio newPf = resubmitPortfolio(pf, ctx, con);
    // "pid" is the new portfolio's id. When merged into pageData it replaces the requested pid,
    // while "oldpid" keeps the refused one.
    resubData.put("pid", newPf.getId());
    resubData.put("oldpid", oldPfId);

    // The reference document data is read from the new portfolio. getRefDocInfo throws if its
    // refuse info has fewer than three parts.
    resubData.putAll(getRefDocInfo(newPf, ctx, con));

    // end the step that marked the portfolio for resubmission

    // get current step id from portfolio
    final Long currentStepId = pf.getCurrentStepId();

    // get the current portfolio step for this portfolio
    final WorkflPfStep currentStep = getPortfolioStep(currentStepId, ctx, con);

    // currentStep is loaded before updatePortfolioStep runs, and this loaded object is what the
    // event broker receives.
    final PortfolioAction pfAction = new PortfolioAction(46, pf.getRefuseInfo());
    // complete the step with the stored refusal information
    // The stored refusal info becomes the text of the action that completes the step.
    updatePortfolioStep(pf, currentStepId, pfAction, ctx, con);
    Log.info("The portfolio with ID '" + oldPfId + "' was marked for resubmission.");

    // inform event broker on portfolio change
    ctx.getWorkflowEvents().notifyAction(pf, currentStep, pfAction);

    // return resubmission map
    return resubData;
  }

  /**
   * This method gets the stored reference document data (reference
   * document ID, reference page, refuse reason) and returns it,
   * together with the reference document's name in a generic map.
   * 
   * @param pf The portfolio to work on.
   * @param ctx The request context.
   * @param con The open database connection.
   * @return Returns the stored data as map to be used later in a page
   *         to display the information on the UI.
   * @throws WorkflowException
   * @throws SQLException
   */
  @NotNull
  protected Map<String, Object> getRefDocInfo(
      @NotNull final WorkflPortfolio pf,
      final RequestContext ctx,
      final Connection con)
      throws WorkflowException, SQLException {

    Objects.requireNonNull(pf, "Given portfolio must not be null.");

    final Map<String, Object> result = new HashMap<>();
    // Parse reference document information (document id, document page, refuse reason)
    final String[] refDocInfo = pf.getRefuseInfo().split("#\\|");
    // Index 0 always exists, because split returns at least one element.
    final String refDocId = refDocInfo[0];
    if (refDocInfo.length < 3)
      throw new WorkflowException("The portfolio with ID '" + pf.getId() + "' has not been refused.");

    // check if document ID is valid
    try {
      // Parsed only to validate it. The map stores the original string.
      Long.parseLong(refDocId);
    }
    catch (final NumberFormatException e) {
      throw new WorkflowException("The document ID of portfolio '" + pf.getId() + "' could not be parsed.");
    }

    // get document name
    final WorkflDocument doc = new DocumentDao(ctx, getDataSource()).findById(Long.valueOf(refDocId), false, con);
    // A missing document still produces an entry, with the name "unknown".
    final String refDocName = doc == null
                                               ? "unknown"
                                               : doc.getTitle();

    result.put("refdocid", refDocId);
    result.put("refdocname", refDocName);
    // The page is passed on as text and never parsed.
    result.put("refpage", refDocInfo[1]);
    result.put("refreason", refDocInfo[2]);

    // result is ready to be used as input for a page to display the corresponding information.
    return result;
  }

  /**
   * This method extracts resubmission info of a portfolio in resubmission and returns it as a map.
   * 
   * @param pf The portfolio in resubmission.
   * @param ctx The request context data.
   * @param con The open database connection.
   * @return The information map.
   */
  protected Map<String, Object> getResubmissionInfo(
      @NotNull final WorkflPortfolio pf,
      final RequestContext ctx,
      final Connection con) {

    Objects.requireNonNull(pf, "Given portfolio must not be null.");

    final Map<String, Object> result = new HashMap<>();
    result.put("pid", pf.getId());
    result.put("oldpid", pf.getOldPortfolioId());

    // On error, the result holds only pid and oldpid.
    try {
      result.putAll(getRefDocInfo(pf, ctx, con));
    }
    catch (final WorkflowException | SQLException e) {
      Log.error("Error while gathering information for portfolio resubmission: " + e.getMessage());
    }

    // result is ready to be used as input for a page to display the corresponding information.
    return result;
  }

  @Override
  public StringBuilder getPageTemplate() {

    final StringBuilder html =
        getTemplate(new String[] {
            "signatureportal/signatureportal_workflow.html"
        })
            ;
    // The start-mode block is kept only for a portfolio that has not started.
    if (!notStarted) {
      // if workflow has already started, remove start mode
      StringUtil.appendFlags(html, Set.of("%workflow-start-mode%"));
    }
    // remove edit mode if not editing
    if (!editMode) {
      StringUtil.appendFlags(html, Set.of("%workflow-edit-mode%"));
    }
    // if workflow is in resubmission
    if (markedForResubmission) {
      // The resubmission mode drops the edit block even when editMode is true. Exactly one of the
      // edit and resubmission blocks can survive.
      StringUtil.appendFlags(html, Set.of("%workflow-edit-mode%"));
    }
    else {
      StringUtil.appendFlags(html, Set.of("%workflow-resubmission-mode%"));
    }
    return html;
  }
}
