/*
 * Serves the public, secret-addressed pages that an external signer works through, and decides
 * which page steps they see. process checks the session, loads the portfolio context, records
 * redirects in resolveRedirect and then builds the ordered subtask list in the external session
 * through prepareView and its helpers (access checks, support text, delegation, forms, uploads,
 * document checks, signing). renderPage later reads that list, the session flags and supportInfo.
 * It picks the current page, sends the user back to an earlier finished, unskipped subtask if one
 * comes first, and fills the templates chosen by getTemplates. State is shared through
 * this.session attributes and flags, the this.attributes view map, and the cached workflowConf and
 * stepSigner fields.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import welroren.forms.bo.FormInstance;
import welroren.secsignersigg.CollectionUtils;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;

/**
 * Public portal for providing multiple subtasks around external user signature.
 */
public class SignaturePublicPortal extends SignaturePortalBase {
	
	/**
	 * Loaded at the start of prepareView and read afterwards by the explicit-rights lookup and by
	 * prepareSubtasks, so neither may run before prepareView has set it.
	 */
	private WorkflowConf workflowConf;
	/**
	 * Lazily filled by fillSignerInfo on first use, so the OtpAccess, EidAccess and Ident subtasks
	 * built in one request share a single signer lookup.
	 */
	private WflPfStepSigner stepSigner;

	/**
	 * Holds the token-replaced support text under the key "supportinfo"; prepareSupportInfo writes
	 * it and renderPage copies it into %supportinfo%, which gets null when no custom text was
	 * prepared.
	 */
	private Map<String, String> supportInfo = new HashMap<>();
	
	/**
	 * pages that are rendered without the template includes
	 */
	private static final Collection<String> pageNames = new HashSet<>(Arrays.asList("Preview", "CheckDocument", "Sign", "Done", "Error"));

	public SignaturePublicPortal(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
			ServiceFactory serviceFactory) {
		super(connection, params, path, orgId, serviceFactory);
	}


	/**
	 * Builds a public signature url using the given parameters
	 * @param sessionId Session ID
	 * @param secret external session secret
	 * @param subtaskName (Optional) name of sub-task to be shown on loading of the public signer page
	 * @return The built URL
	 */
	public static String buildPublicUrl(final Long sessionId, final String secret, final String subtaskName) {
		// Passes no externSecret, so the path ends directly in the secret and only the optional
		// "s" query parameter is added.
		return buildPublicUrl(sessionId, secret, null, subtaskName);
	}

	/**
	 * Builds a public signature url using the given parameters
	 * @param sessionId Session ID
	 * @param secret external session secret
	 * @param externSecret (Optional) path segment placed in front of the "ExternSecret" segment
	 * @return The built URL
	 */
	public static String buildPublicUrlWithSecret(final Long sessionId, final String secret, final String externSecret) {
		// Passes no subtask name; callers here pass "Sign", giving the path segments Sign,
		// ExternSecret, then the secret.
		return buildPublicUrl(sessionId, secret, externSecret, null);
	}

	/**
	 * Builds a public signature url for the given session and secret. If the externSecret parameter is not
	 * {@code null}, it is appended to the URL followed by the "ExternSecret" segment, before the secret.
	 * @param sessionId Session ID
	 * @param secret external session secret
	 * @param externSecret (Optional) path segment placed in front of the "ExternSecret" segment
	 * @param subtaskName (Optional) name of sub-task to be shown on loading of the public signer page
	 * @return The built URL
	 */
	public static String buildPublicUrl(final Long sessionId, final String secret, final String externSecret, final String subtaskName) {
		// Segments are appended in a fixed order: the portal path, then optionally externSecret
		// followed by the literal "ExternSecret", then the secret. Example: externSecret "Sign"
		// and secret "abc" give .../SignaturePublic/ then Sign, ExternSecret, abc.
		final UrlBuilder builder = UrlBuilder.forOrg(sessionId)
											 .path("/rest/signatureportal/v1/ui/SignaturePublic/");
		if (externSecret != null) {
			builder.path(externSecret).path("ExternSecret");
		}
		builder.path(secret);
		if (subtaskName != null) {
			// The subtask name travels as query parameter "s" and is added only when given.
			builder.addParam("s", subtaskName);
		}
		return builder.build();
	}


	@Override
	protected void process(final RequestContext ctx, final Connection connection) throws SQLException, WorkflowException, ApiException {
		// Read before super.process, which may populate this.session; resolveRedirect uses this
		// value to choose between first-visit and later-visit redirect rules.
		final boolean isFirstLoad = this.session == null;

		// generic initialization of the base class
		try {
			super.process(ctx, connection);
		} catch (final ApiException ex) {
			throw ex;
		} catch (final Exception ex) {
			// Any other failure in the base initialisation is logged and reported as 404, since
			// the secret in the URL could not be resolved.
			Log.error(ex);
			throw new ApiException("Could not read secret from url.", 404);	// Not Found
		}

		// check whether the session is valid
		if (!isSessionValid()) {
			throw sessionError();
		}

		// only external sessions are supported here
		if (!(this.session instanceof ExternalSessionContext)) {
			// The instanceof test also rejects a null session, so the code below can treat
			// this.session as an external session context.
			throw new ApiException("Could not process public signature request. Session is of wrong type.", 400);
		}

		// Runs before the portfolio/step check below, which reads the fields this context setup
		// provides.
		initContext(ctx, connection);

		// with a workflow, portfolio and step have to be found
		if ((this.portfolio == null || this.step == null) && hasWorkflow()) {
			// A missing portfolio or step is an error only when a workflow exists; without one the
			// view is still prepared with an empty option list.
			throw new ApiException("Could not find a portfolio and a step.", 404);
		}

		// if there is no workflow we don't need a portfolio and step
		else {

			// Subtasks are reset before prepareView adds them again; the helpers still look up
			// existing subtasks by name, so any subtask the reset keeps is reused rather than
			// recreated.
			this.session.resetSubtasks();

			// Stays empty without a workflow, so prepareView skips every option-dependent branch
			// in that case.
			List<WflActionOption> options = Collections.emptyList();
			if (hasWorkflow()) {
				// Must precede resolveRedirect, which reads the SigningPortfolioFinished and
				// SigningStepFinished flags set here.
				updateSigningFlags();

				options = loadActionOptions(ctx, connection);
				
				// May store a "sendredirect" URL in the attributes; prepareView still runs
				// afterwards either way.
				resolveRedirect(isFirstLoad, options, ctx, connection);
			}

			// Builds the subtask list for this request.
			prepareView(options, ctx, connection);
		}
	}

	/**
	 * Sets the two flags: portfolio finished and step finished.
	 */
	private final void updateSigningFlags() {
		final boolean portfolioFinished, stepFinished;
		// A finished portfolio also counts as a finished step; otherwise the step's own state
		// decides. Requires a non-null portfolio, status and step, which process ensures by
		// calling this only with a workflow.
		if (PortfolioStatusText.isFinishedStatus(this.portfolio.getStatus().intValue())) {
			portfolioFinished = true;
			stepFinished = true;
		} else {
			portfolioFinished = false;
			stepFinished = this.step.isFinished();
		}

		final ExternalSessionContext externContext = this.session;
		// Stored on the session so that later requests and getTemplates for the Done page can read
		// them as flags.
		externContext.setAttribute("SigningPortfolioFinished", portfolioFinished);
		externContext.setAttribute("SigningStepFinished", stepFinished);
	}

	private final List<WflActionOption> loadActionOptions(final RequestContext ctx, final Connection connection) throws SQLException {
		final StepActionDao dao = new StepActionDao(ctx, null);
		// The returned options feed resolveRedirect and prepareView, where their count and their
		// distinct access type IDs decide whether a choice page is shown.
		return dao.findOptions(this.step.getStepId(), connection);
	}

	/**
	 * Handles selections of alternative options and decides whether the request has to be redirected.
	 */
	private final void resolveRedirect(final boolean isFirstLoad, final List<WflActionOption> options, final RequestContext ctx, final Connection connection)
				throws SQLException, ApiException, WorkflowException {
		final ExternalSessionContext externSession = this.session;

		// remember that delegation was requested
		if ("Delegate".equalsIgnoreCase(getParameter("SignaturePublic"))) {
			// Stored on the session so the delegation request persists across later requests;
			// prepareDelegate turns it into a Delegate subtask.
			externSession.setAttribute("delegationDesired", Boolean.TRUE);
		}

		if (externSession.isFlagSet("delegationDesired")) {
			// Copied into the view attributes on every request while the session flag stays set.
			this.attributes.put("delegationdesired", Boolean.TRUE);
		}

		// The parameter must parse as a Long, otherwise NumberFormatException ends the request.
		// Options with access types 1, 1, 2 have two distinct values, so the choice is stored;
		// with a single distinct value only a warning is logged.
		if (getFirstParameter("selectalternativeaccess") != null) {
			final Long accessTypeId = Long.valueOf(getFirstParameter("selectalternativeaccess"));
			if (options.stream().map(WflActionOption::getAccessTypeId).distinct().count() > 1) {
				final StepActionDao dao = new StepActionDao(ctx, this.getDaoContext());
				dao.selectAlternativeAccess(this.step.getStepId(), accessTypeId, connection);
			} else {
				Log.warn("Selected Alternative Access Type ID " + accessTypeId + " but there is only one option");
			}

			// Either way the user is sent to the Sign page, and returning here skips the portfolio
			// attributes set at the end of this method.
			final String url = SignaturePublicPortal.buildPublicUrlWithSecret(getSessionId(), externSession.getSecret(), "Sign");
			this.attributes.put("sendredirect", url);

			return;
		}

		if (getFirstParameter("selectalternativeactionsig") != null) {
			// Expects "actionTypeId,actionId", e.g. "5,12" gives type 5 and id 12; a value without
			// a comma fails with ArrayIndexOutOfBoundsException, and non-numeric parts fail with
			// NumberFormatException.
			final String[] parts = getFirstParameter("selectalternativeactionsig").split(",");
			final Long actionTypeId = Long.valueOf(parts[0]);
			final Long actionId = Long.valueOf(parts[1]);
			// Unlike the access case, this counts all options, not distinct type IDs.
			if (options.size() > 1) {
				final StepActionDao dao = new StepActionDao(ctx, this.getDaoContext());
				dao.selectAlternativeAction(this.step.getStepId(), actionTypeId, actionId, connection);
			} else {
				Log.warn("Selected Alternative Action Type ID " + actionTypeId + " but there is only one option");
			}

			final String url = SignaturePublicPortal.buildPublicUrlWithSecret(getSessionId(), externSession.getSecret(), "Sign");
			this.attributes.put("sendredirect", url);

			return;
		}

		// On the first visit a finished portfolio or step marks CheckPortfolioProgress, which
		// getTemplates uses to show the progress page, and sends the user to Done unless the
		// request already names Done.
		if (isFirstLoad) {
			if (externSession.isFlagSet("SigningPortfolioFinished") || externSession.isFlagSet("SigningStepFinished")) {
				externSession.setAttribute("CheckPortfolioProgress", Boolean.TRUE);
				if (! hasParameter(new String[] {"Done"})) {
					final String url = getBaseUrl() + "/" + "Done"
							+ "/ExternSecret/" + externSession.getSecret();
					this.attributes.put("sendredirect", url);
					return;
				} else if (this.session.requiresOtp(this.portfolio, this.step, ctx, connection) && ! isPassthroughPage(getParameter("SignaturePublic"))) {
					final String url = getBaseUrl() + "/" + "OtpAccess"
							+ "/ExternSecret/" + externSession.getSecret();
					this.attributes.put("sendredirect", url);
					return;
				} else if (this.session.requiresEid(this.portfolio, this.step, ctx, connection) && ! isPassthroughPage(getParameter("SignaturePublic"))) {
					final String url = getBaseUrl() + "/" + "EidAccess"
							+ "/ExternSecret/" + externSession.getSecret();
					this.attributes.put("sendredirect", url);
					return;
				}
			} else if (! isSubtaskSkippable(getPageKey(0))){
				// redirect to the landing page of the session
				final String url = getBaseUrl() + "/" + externSession.getSecret();
				this.attributes.put("sendredirect", url);
				return;
			}
		} else {
			// not the first load
			final String subtaskName = getParameter("SignaturePublic");
			if (! isSubtaskSkippable(subtaskName)) {
				// redirect to the access pages only if the step has exactly one action option
				final StepActionDao dao = new StepActionDao(ctx, this.getDaoContext());
				// Options are queried again here; access redirects apply only when the step has
				// exactly one option, since several options are handled by the choice pages.
				if (dao.findOptions(this.step.getStepId(), connection).size() == 1) {
					// Because of the else-if, an OTP requirement on a pass-through page skips the
					// eID check entirely.
					if (this.session.requiresOtp(this.portfolio, this.step, ctx, connection)) {
						if (!isPassthroughPage(subtaskName)) {
							final String url = getBaseUrl() + "/" + "OtpAccess"
									+ "/ExternSecret/" + externSession.getSecret();
							this.attributes.put("sendredirect", url);
							return;
						}
					} else if (this.session.requiresEid(this.portfolio, this.step, ctx, connection) && ! isPassthroughPage(subtaskName)) {
						final String url = getBaseUrl() + "/" + "EidAccess"
								+ "/ExternSecret/" + externSession.getSecret();
						this.attributes.put("sendredirect", url);
						return;
					}
				}
				
				// A remaining non-empty, non-hidden page name leads back to the landing page.
				if (!SubtaskItem.isEmptyName(subtaskName)) {
					// redirect to the landing page of the session
					final String url = getBaseUrl() + "/" + externSession.getSecret();
					this.attributes.put("sendredirect", url);
					return;
				}
			}
		}

		// Reached only when no redirect returned early; these values are exposed to the templates.
		this.attributes.put("portfolioid", this.portfolio.getId());
		this.attributes.put("workflowstepid", this.step.getId());
		this.attributes.put("signercanchangesigpos", this.portfolio.canChangeSigPos());
	}
	
	private final void prepareView(final List<WflActionOption> options, final RequestContext ctx, final Connection connection) throws SQLException, ApiException, WorkflowException {
		final ExternalSessionContext externContext = this.session;

		// Loaded first because the explicit-rights lookup and prepareSubtasks read it.
		this.workflowConf = getWorkflowConf(getSessionId(), ctx, connection);

		// reuse an existing "Done" subtask, otherwise create a new one
		SubtaskItem subtaskDone;
		// An existing Done subtask is reused so its earlier message is kept; it is added at the
		// very end of this method, after all other subtasks.
		if (externContext.hasSubtask("Done")) {
			subtaskDone = externContext.getSubtask("Done");
		} else {
			subtaskDone = new SubtaskItem("Done");
		}

		final boolean showInfoPage = this.workflowConf.isEnabled("showexterninfopage");
		this.attributes.put("infopage", showInfoPage);

		if (showInfoPage) {
			// Built only once per session; later requests keep the existing Info subtask.
			if (externContext.getSubtask("Info") == null) {
				final SubtaskItem subTaskInfo = buildInfoSubtask(ctx, connection);

				externContext.addSubtask(subTaskInfo);
			}
		}

		if (CollectionUtils.isNotEmpty(options)) {
			// access options from the list of action options
			final List<Long> accessTypeIds = options.stream().map(WflActionOption::getAccessTypeId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
			this.attributes.put("alternativeaccessprotectionstochoosefrom", buildAlternativeAccessList(accessTypeIds));

			// With several access types only the choice subtask is added and the method returns,
			// so access, Sign and Done subtasks are not added in this request.
			if (accessTypeIds.size() > 1) {
				externContext.addSubtask(new SubtaskItem("AlternativeAccessOptions"));
				return;
			} else {
				// A choice subtask left from an earlier request is hidden once only one access
				// type remains.
				final SubtaskItem alternateAccessItem = externContext.getSubtask("AlternativeAccessOptions");
				if (alternateAccessItem != null) {
					alternateAccessItem.setHidden(true);
				}
			}
		}

		// OTP is prepared before eID, each adding or hiding its own access subtask.
		if (this.hasWorkflow()) {
			// OTP for access
			prepareOtpAccess(ctx, connection);

			// eID for access
			prepareEidAccess(ctx, connection);
		}

		if (CollectionUtils.isNotEmpty(options)) {

			// The first filtered option supplies the action type, so filterActions must leave at
			// least one entry or get(0) throws.
			final List<WflActionOption> actionOptions = StepActionDao.filterActions(options);

			final Long actionTypeId = actionOptions.get(0).getActionTypeId();
			// The same value is stored under two keys; prepareSubtasks later reads it back through
			// "workflowactiontypeid".
			this.attributes.put("workflowactiontypeid", actionTypeId.intValue());
			this.attributes.put("wrklfactiontype", actionTypeId.intValue());

			this.attributes.put("alternativeactionstochoosefrom", buildAlternativeActionList(actionOptions));

			// Like the access choice, several actions add only the choice subtask and end this
			// request's preparation early.
			if (actionOptions.size() > 1) {
				externContext.addSubtask(new SubtaskItem("AlternativeActions"));
				return;
			} else {
				SubtaskItem alternateActionItem = externContext.getSubtask("AlternativeActions");
				if (alternateActionItem != null) {
					alternateActionItem.setHidden(true);
				}
				// Explicit rights are computed only when exactly one action remains.
				this.attributes.put("explicitrightsforaction", ActionCodeResolver.getExplicitRights(actionTypeId.intValue(), this.workflowConf));
			}
		}


		final SigningFlow flow;

		if (this.hasWorkflow()) {
			applyUiSettings(externContext.getUiSettings(), this.attributes);
		}


		// A permalink session that is not yet established gets the sign-up subtask, and the
		// template note replaces the Info note.
		if (this.session instanceof PermalinkSession && !((PermalinkSession)this.session).isEstablished()) {
			externContext.addSubtask(buildPermalinkSubtask(ctx, connection));

			final Long templateId = ((PermalinkSession) this.session).getTemplateId();
			final Workflow template = getWorkflow(templateId, ctx, connection);

			final SubtaskItem infoTask = externContext.getSubtask("Info");
			if(infoTask != null) {
				infoTask.setNote(template.getTemplateNote());
			}

			final WorkflowStepLookup stepLookup = new WorkflowStepLookup(ctx, this.getDaoContext());
			final WorkflowStep permalinkSignerStep = stepLookup.findStep(templateId, connection);

			final List<WflPfStepSigner> signers = new StepSignerLookup(ctx, this.getDaoContext()).findSigners(permalinkSignerStep, connection);

			if (!signers.isEmpty()) {
				// Signer type 7 takes the action type from the template step, overwriting the
				// value from the options; any other type switches the Done page to a custom
				// message.
				if(signers.get(0).getSignerType().intValue() == 7) {
					final Long templateActionTypeId = new StepActionDao(ctx, this.getDaoContext()).findActionId(permalinkSignerStep.getStepId(), connection);
					this.attributes.put("workflowactiontypeid", templateActionTypeId.intValue());
				} else {
					externContext.setAttribute("CustomDoneMessage", Boolean.TRUE);
					subtaskDone.setMessage(localize(new StringBuilder("82041418")).toString());
				}
			}

			// Both flows implement SigningFlow; prepareSubtasks reads forms, uploads and check
			// requests through whichever one is chosen here.
			flow = new PermalinkSigningFlow(permalinkSignerStep.getStepId(), ctx, this.getDaoContext(), connection);
		} else {
			flow = new PortfolioSigningFlow(this.portfolio, this.step, this.session, ctx, this.getDaoContext(), connection);
		}

		// Defaults to false; prepareSupportInfo switches it to true when the context has custom
		// support text.
		this.attributes.put("customsupportinfo", Boolean.FALSE);
		if (this.hasWorkflow()) {
			prepareSupportInfo(ctx, connection);

			prepareDelegate();
		}


		// Subtasks are prepared only when an action type is known, either from the options or from
		// the permalink template.
		final Integer actionTypeId = ContextMapUtil.getInteger(this.attributes, "workflowactiontypeid");
		if (actionTypeId != null) {
			prepareSubtasks(actionTypeId, options, flow, ctx, connection);
		}

		if (externContext.isFlagSet("delegated")) {
			// The delegation message is set only when the Done subtask has no note.
			if (subtaskDone.getNote() == null) {
				subtaskDone.setMessage(localize(new StringBuilder("80000962")).toString());
			}
			this.attributes.put("delegated", Boolean.TRUE);
		}

		externContext.addSubtask(subtaskDone);
	}

	/**
	 * Checks if eID for access is required.
	 * Adds the subtask with userdata or hides it.
	 *
	 * @param ctx Request context
	 * @param connection A database connection
	 * @throws SQLException If the database operation is not possible
	 * @throws ApiException If the signer data cannot be loaded
	 */
    private final void prepareEidAccess(final RequestContext ctx, final Connection connection) throws SQLException, ApiException {
		final ExternalSessionContext externContext = this.session;

		// Stored as a session attribute on every call, so the flag follows the current
		// requirement.
		final boolean eidRequired = this.session.requiresEid(this.portfolio, this.step, ctx, connection);

		externContext.setAttribute("EidForAccessRequired", eidRequired);

		if (eidRequired) {
			// An existing subtask is reused, and signer details are filled only when it is first
			// created.
			SubtaskItem subtaskEidAccess = externContext.getSubtask("EidAccess");
			if (subtaskEidAccess == null) {
				subtaskEidAccess = new SubtaskItem("EidAccess");

				fillSignerInfo(subtaskEidAccess, ctx, connection);
			}
			externContext.addSubtask(subtaskEidAccess);
		} else {
			SubtaskItem subtaskEidAccess = externContext.getSubtask("EidAccess");
			// When eID is no longer required, a subtask from an earlier request is hidden rather
			// than removed.
			if (subtaskEidAccess != null) {
				subtaskEidAccess.setHidden(true);
			}
		}
	}

	/**
	 * Checks if OTP for access is required or already provided.
	 * Adds the subtask with userdata in that case.
	 *
	 * @param ctx Request context
	 * @param connection A database connection
	 * @throws SQLException If the database operation is not possible
	 * @throws ApiException If the signer data cannot be loaded
	 */
    private final void prepareOtpAccess(final RequestContext ctx, final Connection connection) throws SQLException, ApiException {
		final ExternalSessionContext externContext = this.session;

		final StepActionDao actionDao = new StepActionDao(ctx, this.getDaoContext());
		final Long otpTypeId = actionDao.findOtpType(this.step.getStepId(), connection);
		final boolean otpRequired = this.session.requiresOtp(this.portfolio, this.step, ctx, connection);
		// Counts as provided when the session holds an OTP response for this portfolio and step.
		final boolean otpProvided = null != this.session.findOtpResponse(this.portfolio.getId(), this.step.getId());

		externContext.setAttribute("OtpForAccessRequired", otpRequired);
		externContext.setAttribute("OtpForAccessProvided", otpProvided);
		this.attributes.put("otptypeforaccess", otpTypeId);

		// The subtask is kept once an OTP was provided even if it is no longer required, so the
		// page can show that state.
		if (otpRequired || otpProvided) { // no visual subtask required when OTP is neither required nor provided
			SubtaskItem subtaskOtpAccess = externContext.getSubtask("OtpAccess");
			if (subtaskOtpAccess == null) {
				subtaskOtpAccess = new SubtaskItem("OtpAccess");
				fillSignerInfo(subtaskOtpAccess, ctx, connection);
			}
			// Type and both flags are refreshed on every request, also on a reused subtask.
			subtaskOtpAccess.setOtpType(otpTypeId);
			subtaskOtpAccess.setOtpRequired(otpRequired);
			subtaskOtpAccess.setOtpProvided(otpProvided);
			externContext.addSubtask(subtaskOtpAccess);
		}

	}

    private final String buildAlternativeAccessList(final List<Long> accessTypeIds) {
		// Produces a JSON array with one entry per access type, holding "AccessType" and a
		// Description made of a localized label, ": " and the formatted access type; IDs [3, 4]
		// give two entries and an empty list gives an empty array.
		final List<Map<String, Object>> alternativelist = new ArrayList<>(accessTypeIds.size());

		for (final Long accessTypeId : accessTypeIds) {
    		Map<String, Object> alternativeData = new HashMap<>();
    		alternativeData.put("AccessType", accessTypeId);
			final String description = this.localize("82010018")
					+ ": "
					+ ActionText.formatAccessType(accessTypeId.intValue(), this.getLanguageCode(), this.getSessionId());
    		alternativeData.put("Description", description);
			alternativelist.add(alternativeData);
    	}

    	return JsonSerializer.toJson(alternativelist, false);
	}

    /**
     * Adds the delegate subtask if delegation was requested.
     */
    private final void prepareDelegate() throws ApiException {
		final ExternalSessionContext externContext = this.session;
		final boolean delegateExists = externContext.hasSubtask("Delegate");
		// Added once; the existence check keeps repeated requests from adding a second Delegate
		// subtask.
		if (externContext.isFlagSet("delegationDesired") && !delegateExists) {
			externContext.addSubtask(new SubtaskItem("Delegate"));
		}
	}

    private final void prepareSupportInfo(final RequestContext ctx, final Connection connection) throws SQLException, WorkflowException {
		final ExternalSessionContext externContext = this.session;

		// The context is cached on the session; it is loaded only when the portfolio has a context
		// ID and none is cached, and cached only when found.
		WorkflowContext context = externContext.getWorkflowContext();
		if (this.portfolio.getContextId() != null && context == null) {
			final WorkflowContextDao contextDao = new WorkflowContextDao(ctx, this.getDaoContext());
			context = contextDao.findContext(this.portfolio.getContextId(), getSessionId(), connection);
			if (context != null) {
				externContext.setWorkflowContext(context);
			}
		}

		if (context != null) {
			this.attributes.put("contextname", context.getName());
			this.attributes.put("supportmanual", context.getSupportManual());
			this.attributes.put("supportwebsite", context.getSupportWebsite());
			// Without custom text the flag stays false and supportInfo is left unchanged.
			if (StringUtil.hasText(context.getSupportInfoText())) {
				this.attributes.put("customsupportinfo", Boolean.TRUE);
				final String lang = this.getLanguageCode();
				final StringBuilder builder = new StringBuilder(context.getSupportInfoText());
				final Map<String, String> data = new HashMap<>();
				data.put("{supportemail}", context.getSupportEmail());
				data.put("{supportwebsite}", context.getSupportWebsite());
				data.put("{supportmanual}", context.getSupportManual());
				data.put("{supportphonenumber}", context.getSupportPhone());
				// Missing days or hours map to "" so their tokens are removed instead of left in
				// the text; e.g. "open from {supportstarthour}" with start hour 8 becomes "open
				// from 8".
				if (context.getStartDay() != null) {
					data.put("{supportstartday}", ActionText.formatWeekday(context.getStartDay().intValue(), lang, context.getLanguage()));
				} else {
					data.put("{supportstartday}", "");
				}
				if (context.getEndDay() != null) {
					data.put("{supportendday}", ActionText.formatWeekday(context.getEndDay().intValue(), lang, context.getLanguage()));
				} else {
					data.put("{supportendday}", "");
				}
				if (context.getStartHour() != null) {
					data.put("{supportstarthour}", context.getStartHour().toString());
				} else {
					data.put("{supportstarthour}", "");
				}
				if (context.getEndHour() != null) {
					data.put("{supportendhour}", context.getEndHour().toString());
				} else {
					data.put("{supportendhour}", "");
				}
				StringUtil.replaceTokens(builder, data);
				this.supportInfo.put("supportinfo", builder.toString());
			}

		} else {
			// Without a context the view attributes are cleared explicitly.
			this.attributes.put("contextname", null);
			this.attributes.put("supportmanual", null);
			this.attributes.put("supportwebsite", null);
		}

    }

    /**
     * Creates the information subtask. Includes the sender and
     * the step name, if there is a workflow.
     * @param ctx Request context
     * @param connection A database connection
     * @return The new subtask.
     * @throws SQLException
     * @throws ApiException
     * @throws WorkflowException
     */
	private final SubtaskItem buildInfoSubtask(final RequestContext ctx, final Connection connection) throws ApiException, WorkflowException, SQLException {

		final String note;
		final String sender;
		IdProfile profil = null;

		// sender and note are only set when there is a workflow
		if (this.hasWorkflow()) {
			// The sender is chosen in order: the signer identifier text, then the starter's user
			// name unless the starter is the server user, otherwise "Server".
			if (StringUtil.hasText(this.portfolio.getSignerIdentifier())) {
				sender = this.portfolio.getSignerIdentifier();
			} else if (!Objects.equals(this.portfolio.getStarterId(), DeleteUserIdService.SERVER_USER)) {
				final UserId starterUserId = findUserId(this.portfolio.getStarterId(), ctx, connection);
				sender = findUserName(this.portfolio.getStarterId(), ctx, connection);
				// The profile, and with it the first and last name shown, is loaded only for user
				// ID type 17.
				if (starterUserId.getUserIdTypeId().intValue() == 17) {
					profil = findProfile(sender, false, ctx, connection);
				}
			} else {
				sender = "Server";
			}
			note = this.step.getStepName();
		} else {
			sender = null;
			note = null;
		}

		SubtaskItem subTaskInfo = new SubtaskItem("Info");
		subTaskInfo.setSender(sender);

		// the step name is also called the note
		subTaskInfo.setNote(note);

		if (profil != null) {
			subTaskInfo.setProfileFirstName(profil.getFirstName());
			subTaskInfo.setProfileLastName(profil.getLastName());
		}
		return subTaskInfo;
	}

    /**
     * Loads the permalink template of the session and creates the permalink sign-up subtask.
     * Also sets the template note, the permalink and whether a phone number is needed.
     * @param ctx Request context
     * @param connection A database connection
     * @return the new subtask.
     * @throws ApiException
     * @throws WorkflowException
     * @throws SQLException
     */
	private final SubtaskItem buildPermalinkSubtask(final RequestContext ctx, final Connection connection) throws ApiException, WorkflowException, SQLException {
		// Throws NullPointerException with the given message when there is no session or no
		// template ID.
		Objects.requireNonNull(this.session, "Session has to be non-null for permalink sign-up");
		final Long permalinkTemplateId = ((PermalinkSession) this.session).getTemplateId();
		Objects.requireNonNull(permalinkTemplateId, "Permalink template ID was null");

		this.attributes.put("internal", Boolean.FALSE);

		final PermalinkService service = new PermalinkService(ctx, this.getDaoContext());
		final Workflow template = service.load(permalinkTemplateId, connection);
		// The template and the phone-number requirement are read through the same service and
		// exposed to the sign-up page.
		final boolean needPhone = service.needsPhoneNumber(permalinkTemplateId, connection);
		
		this.attributes.put("templatenote", template.getTemplateNote());
		this.attributes.put("permalink", template.getPermalink());
		this.attributes.put("needphonenumber", Boolean.valueOf(needPhone));

		SubtaskItem subTaskPermalink = new SubtaskItem("PermalinkSignUp");
		return subTaskPermalink;
	}

    /**
	 * Sets subtasks depending on the action type.
	 * For example a remote signature has to add the subtasks Ident and Preview.
	 * Also checks if the identification is skippable.
	 * @param actionTypeId Id of the action
	 * @param options list of workflow action options
	 * @param flow signing flow used to process the data
	 * @param ctx Request context
	 * @param connection A database connection
	 * @throws SQLException
	 * @throws ApiException
	 */
	private final void prepareSubtasks(Integer actionTypeId,
	        List<WflActionOption> options,
			final SigningFlow flow,
			final RequestContext ctx,
			final Connection connection)
			throws SQLException, ApiException, WorkflowException {

		final ExternalSessionContext externContext = this.session;

		// Starts from the action type itself; action type 21 can still become remote through its
		// form data below.
		boolean isremote = ActionCodeResolver.isRemote(actionTypeId.intValue());

		if (actionTypeId.intValue() == 21 && externContext.getSubtask("Ident") == null) {
			Map<Integer, Object> formMap = loadFormMap(ctx, connection);
			// The first form-map entry whose code is remote, available in the workflow
			// configuration and marked "available" in its form value makes the action remote.
			for (Integer key: formMap.keySet()) {
				int code = key.intValue();
				if (ActionCodeResolver.isRemote(code)) {
					boolean isAvailable = this.workflowConf.isAvailable(code);
					boolean available = isAvailable("available", ContextMapUtil.getValue(formMap, key));
					if (isAvailable && available) {
						isremote = true;
						break;
					}
				}
			}
		}

		// Identification may be skipped when the action is allowed or the configuration allows
		// skipping; "allowed_postalfinish" gets the same isAllowed result.
		final boolean identIsSkippable = ActionCodeResolver.isAllowed(actionTypeId.intValue(), this.workflowConf) || this.workflowConf.isIdentificationSkippable();

		this.attributes.put("isremotewrkflactiontype", isremote);
		this.attributes.put("identificationcanbeskipped", identIsSkippable);
		this.attributes.put("allowed_postalfinish", ActionCodeResolver.isAllowed(actionTypeId.intValue(), this.workflowConf));

		if (isremote) {

			// Remote signing adds Preview before Ident, reusing either subtask if it already
			// exists.
			SubtaskItem subTaskSignaturePrev = externContext.getSubtask("Preview");
			if (subTaskSignaturePrev == null) {
				subTaskSignaturePrev = new SubtaskItem("Preview");
			}
			externContext.addSubtask(subTaskSignaturePrev);
			
			SubtaskItem subTaskSignatureIdent = externContext.getSubtask("Ident");
			if (subTaskSignatureIdent == null) {
				subTaskSignatureIdent = new SubtaskItem("Ident");

				fillSignerInfo(subTaskSignatureIdent, ctx, connection);
			}
			externContext.addSubtask(subTaskSignatureIdent);
			
		}

		
		// Forms
		final boolean formsEnabled = ctx.getSettings().isFormsEnabled();
		List<FormInstance> documentForms = null;
		// Forms are checked only when enabled, not already removed and not already present, so an
		// existing Form subtask is not rebuilt.
		if (formsEnabled &&
			    !externContext.isSubtaskRemoved("Form") &&
			    externContext.getSubtask("Form") == null) {
			boolean hasform = false;
			final List<FormInstance> forms;
			try {
				forms = flow.getForms();

				if (!forms.isEmpty()) {
					this.attributes.put("hasforminstance", Boolean.TRUE);
				}

				documentForms = flow.getDocumentForms();
				if (CollectionUtils.isNotEmpty(documentForms)) {
					// A Form subtask needs both form instances and at least one document form
					// matching isForm; otherwise the subtask is removed by name.
					hasform = documentForms.stream().anyMatch(DocumentFormPredicate::isForm);
					if (documentForms.stream().anyMatch(DocumentFormPredicate::isDocumentForm)) {
						this.attributes.put("hasdocumentform", Boolean.TRUE);
					}
				}

			} catch (SQLException | DatabaseException ex) {
				Log.error(ex);
				// Database failures while reading forms are logged and wrapped in a
				// WorkflowException naming the portfolio.
				throw new WorkflowException("Error while fetching for workflowPortfolioId " + this.portfolio.getId()
											+ " Reason: "
											+ ex.getLocalizedMessage(), ex);
			}

			final boolean hasforminstances = !forms.isEmpty();

			if (hasforminstances && hasform) {
				final SubtaskItem subTaskForm = new SubtaskItem("Form");
				// Instance IDs are joined with commas, e.g. forms 11 and 12 give "11,12".
				subTaskForm.setInstanceIds(forms.stream().map(form -> String.valueOf(form.getId()))
																			   .collect(Collectors.joining(","))
										  );
				subTaskForm.setFormId((Long) null);
				subTaskForm.setHasForms(hasforminstances);
				subTaskForm.setShowAllowed(formsEnabled);
				externContext.addSubtask(subTaskForm);
			} else {
				externContext.removeSubtask("Form");
			}
		}


		// add upload subtask if there are upload requests
		if (externContext.getSubtask("Upload") == null && !externContext.isSubtaskRemoved("Upload")) {
			try {
				// The Upload subtask exists only when the flow has upload requests; otherwise it
				// is removed by name.
				if (flow.hasUploadRequests()) {
					final SubtaskItem subTaskUpload = new SubtaskItem("Upload");

					// multiple file upload is only allowed for the sign upload action type
					if (actionTypeId.intValue() == 22) {
						subTaskUpload.setAllowMultiple(Boolean.TRUE);
					}
					externContext.addSubtask(subTaskUpload);
				} else {
					externContext.removeSubtask("Upload");
				}
			} catch (final SQLException ex) {
				Log.error(ex);
				throw new ApiException("Error while creating workflow subtask for upload documents for portfolio "
									   + this.portfolio.getId()
									   + " Reason: "
									   + ex.getLocalizedMessage(), ex);
			}
		}


		// check document requests
		SubtaskItem subTaskCheckDoc = externContext.getSubtask("CheckDocument");
		List<CheckDocumentData> checkRequests = null;
		// Check requests are fetched here only when the subtask is new and not removed.
		if (subTaskCheckDoc == null && !externContext.isSubtaskRemoved("CheckDocument")) {
			try {
				checkRequests = flow.getCheckDocumentRequests();
			} catch (SQLException | DatabaseException ex) {
				Log.error(ex);
				throw new ApiException("Error while fetching all check document requests for workflowPortfolioId " + this.portfolio.getId()
											+ " Reason: "
											+ ex.getLocalizedMessage(), ex);
			}

			// show check document page if there are documents to check
			if (CollectionUtils.isNotEmpty(checkRequests)) {
				subTaskCheckDoc = new SubtaskItem("CheckDocument");
				subTaskCheckDoc.setItems(checkRequests.stream()
													.map(CheckDocumentMapper::toItem)
													.collect(Collectors.toList()));
				subTaskCheckDoc.setAllowSkip(true);
				externContext.addSubtask(subTaskCheckDoc);
			} else {
				externContext.removeSubtask("CheckDocument");
			}
		}

		if (subTaskCheckDoc != null) {
			// set skip allowed, both when the subtask was just added and when it existed already
			if (CollectionUtils.isNullOrEmpty(checkRequests)) {
				try {
					checkRequests = flow.getCheckDocumentRequests();
				} catch (SQLException | DatabaseException ex) {
					Log.error(ex);
					throw new ApiException("Error while fetching all check document requests for workflowPortfolioId " + this.portfolio.getId()
												+ " Reason: "
												+ ex.getLocalizedMessage(), ex);
				}
			}

			if (CollectionUtils.isNotEmpty(checkRequests)) {
				// Skipping is allowed when any request has no items: two requests, one with an
				// empty item list, give true.
				subTaskCheckDoc.setAllowSkip(checkRequests.stream().anyMatch(checkDocums -> checkDocums.getItems().isEmpty()));
			}
		}

		if (CollectionUtils.isNotEmpty(options)) {
			// The signature approval type comes from the first option; types 2 and 3 set the OTP
			// flag and types 6 and 7 the eID flag, which getTemplates reads to add a pattern
			// template to the Sign page.
			Long sigTypeId = options.get(0).getSigType();
			if (sigTypeId != null) {

				if (sigTypeId.intValue() == 2 || sigTypeId.intValue() == 3) {
					externContext.setAttribute("SigApprovalOtpRequired", Boolean.TRUE);
				} else if (sigTypeId.intValue() == 6 || sigTypeId.intValue() == 7) {
					externContext.setAttribute("SigApprovalEidRequired", Boolean.TRUE);
				}
			}

			boolean eidforsigapprovaldone = !flow.isEidSigned();

			externContext.setAttribute("eidForSigApprovalDone", eidforsigapprovaldone);
			this.attributes.put("eidforsigapprovaldone", eidforsigapprovaldone);
			this.attributes.put("sigappovaltype", sigTypeId);
		}


		// A new Sign subtask is built on every request for all action types except 22.
		if (actionTypeId.intValue() != 22) {
	        	final SubtaskItem subTaskSignature = new SubtaskItem("Sign");

	        if (subTaskCheckDoc != null) {
	        	// Document forms are fetched here only if the forms section did not already load
	        	// them.
	        	if (CollectionUtils.isNullOrEmpty(documentForms)) {
	        		new DocumentDao(ctx, this.getDaoContext());
	        		documentForms = flow.getDocumentForms();
	        	}

	        	final List<String> checkedNames = subTaskCheckDoc.getItems();
	        	// Sign items are the document names not already listed in CheckDocument: documents
	        	// A, B, C with checked [B] give [A, C].
	        	subTaskSignature.setItems(documentForms.stream()
				        					   .map(PortfolioNameExtractor::getName)
											   // remove all form names that were already checked
											   .filter(name -> !checkedNames.contains(name))
									  		   .collect(Collectors.toList()));
	        }

	        externContext.addSubtask(subTaskSignature);
    	}
	}

	/**
	 * Checks for pages that are considered as pass-through.
	 *
	 * @param subtaskName Name of the page to check
	 * @return {@code true} if the name is {@code null} or equals one of the pass-through pages
	 */
	private static boolean isPassthroughPage(final String subtaskName) {
		// A null name counts as pass-through, so resolveRedirect performs no access redirect for a
		// request without a page name.
		if (subtaskName == null) {
			return true;
		}
		return subtaskName.equals("Info") ||
				subtaskName.equals("Info") ||
				subtaskName.equals("ExternSecret") ||
				subtaskName.equals("OtpAccess") ||
				subtaskName.equals("EidAccess");
	}

	

	/**
	 * Checks whether the given subtask can be skipped.
	 * Without an external session, names starting with "V2_" are considered skippable.
	 *
	 * @param subtaskName Item to check if it can be skipped
	 * @return {@code true} If subtask is hidden in the external session
	 */
	private final boolean isSubtaskSkippable(final String subtaskName) {
		// A null name is never skippable; with an external session the answer is whether that
		// subtask is hidden, e.g. "V2_Foo" counts as skippable only without one.
		if (subtaskName == null) {
			return false;
		}

		if (this.session != null && this.session instanceof ExternalSessionContext) {
			return this.session.isSubtaskHidden(subtaskName);
		} else {
			return subtaskName.startsWith("V2_");
		}
	}

	private final void fillSignerInfo(final SubtaskItem subTaskItem, final RequestContext ctx, final Connection connection) throws ApiException {
		// Loaded once per instance; any lookup failure becomes a 403 ApiException carrying the
		// session user name and the cause message.
		if (this.stepSigner == null) {
			try {
				this.stepSigner = findStepSigner(this.portfolio,
											this.step,
											false,
											ctx,
											connection);
			} catch (Exception ex) {
				throw new ApiException("User '" + this.session.getUserName() + "' is not allowed to sign this workflow. (" + ex.getMessage() + ")", 403, ex);
			}
		}

		subTaskItem.setDisplayName(this.stepSigner.toDisplayString(false));
		if (StringUtil.hasText(this.stepSigner.getMobilePhoneNr())) {
			// The display form is "+", the country code, a space and the masked national number;
			// country code and national number are also stored unmasked.
			final PhoneNumber phoneParser = PhoneNumberParser.parse(this.stepSigner.getMobilePhoneNr());
			final String countryCode = "+" + phoneParser.getCountryCode() + " ";
			subTaskItem.setPhoneDisplay(countryCode + StringUtil.mask(phoneParser.getNationalNumber(), 3, true, '*', 5));
			subTaskItem.setCountryCode(phoneParser.getCountryCode());
			subTaskItem.setPhoneNumber(phoneParser.getNationalNumber());
		}
		subTaskItem.setEmail(this.stepSigner.getEmail());
		subTaskItem.setFirstName(this.stepSigner.getFirstName());
		subTaskItem.setLastName(this.stepSigner.getLastName());
	}

	@Override
    public StringBuilder getErrorPage() {
		// The error page has no subtasks: its process list is empty.
		attributes.put("currentpage", "Error");
		attributes.put("subtasklist", "");
		// "Error" is in pageNames, so only the process-list and error templates are rendered,
		// without the includes template.
		return renderTemplates(getTemplates("Error").toArray(new String[0]));
	}


    private final StringBuilder buildRedirectPage(final SubtaskItem subTask, final String errorMessageKey) {

    	final StringBuilder fulltemplate = renderTemplates("signatureportal/signatureportal_signature_external_redirect.html");
        final Map<String, String> urlData = new HashMap<>();
        // The target subtask's name becomes the segment before "ExternSecret", so the redirect
        // opens that subtask.
        final String signatureBaseUrl = SignaturePublicPortal.buildPublicUrlWithSecret(getSessionId(),
				                                                                       this.session.getSecret(),
				                                                                       subTask.getName()
        );

        urlData.put("%redirecturl%", signatureBaseUrl);
        // The key is inserted as-is into %errormsg% before the whole page is passed to localize.
        urlData.put("%errormsg%", errorMessageKey);
        StringUtil.replacePlaceholders(fulltemplate, urlData, false);

    	return localize(fulltemplate);
	}

	@Override
	public boolean isPublic() {
		return true;
	}

	@Override
	public StringBuilder renderPage() {
		// An Error parameter takes precedence over every other page choice.
		if (hasParameter(new String[] {"Error"})) {
			return getErrorPage();
		}

		String currentPage;
		final ExternalSessionContext externContext = this.session;

		final String parameter = getParameter("SignaturePublic");
		// without a usable page name the first subtask is shown
		if (StringUtil.isBlank(parameter) || parameter.equals("ExternSecret") || isSubtaskSkippable(parameter)) {
			currentPage = externContext.getFirstSubtask().getName();
			if (currentPage == null) {
				Log.error("Did not find first subtask. Using 'Info' as default.");
				currentPage = "Info";
			}
		} else {
			currentPage = parameter;
		}

		final SubtaskItem subTask = externContext.getSubtask(currentPage);
		// A missing subtask is only logged; rendering continues with the requested page name.
		if (subTask == null) {
			Log.error("Did not find subtask for '" + currentPage + "'");
		} else {
			Log.debug("Rendering subtask '" + subTask.getName() + "'");
		}

		final Map<String, Object> allParams = LoginUrlBuilder.buildParams(BooleanUtil.toMap(subTask, false));
		allParams.put("%currentpage%", currentPage);

		// redirect to an earlier subtask that has to be handled first
		boolean jumpToSubtask = false;
		SubtaskItem jumpingSubtaskItem = null;
		final List<SubtaskItem> subtasks = externContext.getSubtasks();
		// Subtasks before the current one are scanned in order, and the first finished, unskipped
		// one triggers a redirect page: with [Info, Ident, Sign], current Sign and Ident finished,
		// the user is sent to Ident.
		for (SubtaskItem item : subtasks) {
			if (item.equals(subTask)) {
				break;
			}
			if (item.isFinished() && !item.isSkipped()) {
				jumpingSubtaskItem = item;
				jumpToSubtask = true;
				break;
			}
		}

		if (jumpToSubtask) {
			return buildRedirectPage(jumpingSubtaskItem, "80000884");
		}

		final StringBuilder fulltemplate = renderTemplates(getTemplates(currentPage).toArray(new String[0]));

		final SubtaskList subtaskList = new SubtaskList();
		subtaskList.addAll(subtasks);

		final Map<String, String> data = new HashMap<>();

		// The %subtasklist% and %supportinfo% placeholders are replaced before the value map is
		// applied to the page.
		data.put("%subtasklist%", subtaskList.render());
		data.put("%supportinfo%", this.supportInfo.get("supportinfo"));

		StringUtil.replacePlaceholders(fulltemplate, data, false);


		// Extra session parameters are added last, so they overwrite subtask values that have the
		// same key.
		allParams.putAll(LoginUrlBuilder.buildParams(externContext.getExtraParams()));

		StringUtil.replaceValues(fulltemplate, allParams);
		return fulltemplate;
		}

	protected List<String> getTemplates(final String subtask) {
		List<String> templates = new ArrayList<>();
		// Pages listed in pageNames render without the includes template: "Sign" with the OTP flag
		// gives process list, signature and OTP pattern, while "Info" gives includes, process list
		// and info.
		if (!pageNames.contains(subtask)) {
			templates.add("signatureportal/signatureportal_signature_external_template_includes.html");
		}

		// The process-list template is added for every page.
		templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");

		switch (subtask) {
		case "Info":
			templates.add("signatureportal/signatureportal_signature_external_info.html");
			break;
		case "OtpAccess":
			templates.add("signatureportal/signatureportal_signature_external_otpaccess.html");
			break;
		case "EidAccess":
			templates.add("signatureportal/signatureportal_signature_external_eidaccess.html");
			break;
		case "Ident":
			templates.add("signatureportal/signatureportal_signature_external_ident.html");
			break;

		case "Preview":
			templates.add("signatureportal/signatureportal_signature_external_preview.html");
			break;

		case "Form":
			templates.add("signatureportal/signatureportal_signature_external_form.html");
			break;

		case "Upload":
			templates.add("signatureportal/signatureportal_signature_external_upload.html");
			break;

		// CheckDocument and Sign share the same signature template.
		case "CheckDocument":
			templates.add("signatureportal/signatureportal_signature.html");
			break;

		case "Sign":
			templates.add("signatureportal/signatureportal_signature.html");
			final ExternalSessionContext externalSession = this.session;
			if (externalSession.isFlagSet("SigApprovalOtpRequired")) { // OTP specific
				templates.add("signatureportal/signatureportal_signature_otp_pattern.html");
			} else if (externalSession.isFlagSet("SigApprovalEidRequired")) { // eID specific
				templates.add("signatureportal/signatureportal_signature_eid_pattern.html");
			}
			break;
		case "Delegate":
			templates.add("signatureportal/signatureportal_signature_external_delegate.html");
			break;
		case "PermalinkSignUp":
			templates.add("signatureportal/signatureportal_signature_external_permalink.html");
			break;
		case "AlternativeActions":
			templates.add("signatureportal/signatureportal_signature_alternative_action_options.html");
			break;
		case "AlternativeAccessOptions":
			templates.add("signatureportal/signatureportal_signature_alternative_access_options.html");
			break;
		case "Done":
			// The progress page needs CheckPortfolioProgress plus a finished flag; delegation or a
			// custom message selects the external done page; otherwise the generic status page is
			// used.
			if (this.session.isFlagSet("CheckPortfolioProgress") &&
					(this.session.isFlagSet("SigningPortfolioFinished") ||
						this.session.isFlagSet("SigningStepFinished"))) {
				templates.add("signatureportal/signatureportal_signatureprocess_status.html");
			} else if (this.session.isFlagSet("delegated") || this.session.isFlagSet("CustomDoneMessage")) {
				templates.add("signatureportal/signatureportal_signature_external_done.html");
			} else {
			templates.add("signatureportal/signatureportal_signaturestatus.html");
			}
			break;
		case "Error":
		// Unknown page names fall back to the error template.
		default:
			templates.add("signatureportal/signatureportal_signature_external_error.html");
				break;
		}

		return templates;
	}

}
