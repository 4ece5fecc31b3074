/*
 * Builds the portfolio lists that a signature portal returns and carries out status changes on
 * workflow portfolios. The list methods assemble query-by-example patterns (WorkflPortfolio and
 * related objects holding conditions, unions and IN sub-queries) and run them through
 * PortfolioUtils. They then merge and filter the results, and getPortfolioDetails turns each
 * portfolio into a map of steps, documents, approval data and user fields. The action path runs
 * step-user update, row update, event notification, asynchronous closure and mail tasks, then
 * approval cleanup. All methods share the injected connection, session and contexts, and
 * portfolioCache keeps portfolios fetched by ID for the lifetime of the instance.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.CollectionUtils;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;

/**
 * Every collaborator is an injected field, and the only state this class keeps of its own is
 * portfolioCache. appContext and asyncExecutor share the RequestContext type. asyncExecutor
 * supplies request parameters and org members and also accepts the closure and mail tasks.
 */
@ServiceComponent
public class WorkflowPortfolioListService implements WorkflowPortfolioService {

	@Injectable
	private RequestContext appContext;
	@Injectable
	private Connection connection;
	@Injectable
	private UserSession userSession;
	@Injectable
	private RequestContext asyncExecutor;
	@Injectable
	private WorkflowConfigProvider workflowConfigs;
	@Injectable
	private SecSignIdProvider secSignIdResolver;
	@Injectable
	private IdProfileProvider profileLookup;
	@Injectable
	private ServiceFactory orgContext;
	@Injectable
	private UserIdService userResolver;
	@Injectable
	private UrlRegistry urlRegistry;
	@Injectable
	private GroupIdProvider groupResolver;
	@Injectable
	private WorkflowStepManager stepResolver;

	/**
	 * Created lazily in getPortfolioChecked and keyed by portfolio ID. It is read only when
	 * useCache is true. applyPortfolioActionAs reloads with useCache false, which overwrites the
	 * entry, so later getPortfolio calls see the updated row. Nothing in this class removes
	 * entries.
	 */
	private Map<Long, WorkflPortfolio> portfolioCache;
	
	/**
	 * Passed to orgContext.isRestrictedEndpoint in loadSettingsData. A true answer there makes the
	 * list be built with no user ID, which means the query has no creator or starter condition and
	 * no manager or observer queries.
	 */
	private static final String[] restrictedEndpoints = {
			"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList", 
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowOrphanList", 
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList"
	};

	/**
	 * Entry point for one user's started, created, managed and observed portfolios. The caller
	 * must be logged in, and asking for a different user also has to pass
	 * urlRegistry.checkEndpoint for the portfolio list endpoint. The deleted and started flags
	 * come from request parameters and may be null; getPortfoliosOfUser gives null its own
	 * meaning, separate from false.
	 */
	@Override
	public Map<String, Object> loadPortfolioData(Long userIdId, Set<FilterCondition<?>> filterSet)
			throws SQLException, ApiException, WorkflowException {

		Long currentUserId = this.orgContext.getUserId();
		// The login check runs before any query, so an anonymous call ends with 401 and touches no
		// data.
		if (currentUserId == null) {
			throw new ApiException("Cannot get portfolio details list. A user must be logged in.", 401);
		} else if (!currentUserId.equals(userIdId)) {
			urlRegistry.checkEndpoint("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
		}

		return this.getPortfoliosOfUser(userIdId, filterSet, this.asyncExecutor.getBooleanParam("deleted"),
				this.asyncExecutor.getBooleanParam("started"), this.orgContext.getOrgId());
	}

	/**
	 * Runs up to three queries and concatenates them: the base query (portfolios the user started
	 * or created, or every org portfolio when userIdId is null), the portfolios the user manages
	 * and the ones the user observes. filterPortfolios then removes duplicates, direct signatures
	 * and, unless deleted is true, closed portfolios. Details are built with
	 * isAlreadyFilteredPortfolio true, so no per-document endpoint checks run. For example, user
	 * 42 with started null and deleted null matches startedBy 42 and gets no status condition on
	 * the base query.
	 */
	public Map<String, Object> getPortfoliosOfUser(Long userIdId, Set<FilterCondition<?>> filterSet, Boolean deleted,
			Boolean started, Long orgId) throws ApiException, SQLException, WorkflowException {
		long start = System.currentTimeMillis();

		UserId byId = null;
		if (userIdId == null) {
			Log.info("Get portfolio list");
		} else {
			byId = this.appContext.getUserIdService().getUserId(userIdId);
			Log.info("Get portfolios created by user " + byId);
		}

		PortfolioUtils portfolioUtils = new PortfolioUtils(this.appContext, this.userSession);
		WorkflPortfolio portfolioQbe = new WorkflPortfolio();

		// Only started == false switches the match to createdBy; null and true both match
		// startedBy. With no user ID neither column is set, so the base query covers the whole
		// org.
		if (userIdId != null) {
			if (BooleanUtil.isNotFalse(started)) {
				portfolioQbe.setStartedBy(userIdId);
			} else {
				portfolioQbe.setCreatedBy(userIdId);
			}
		}

		portfolioQbe.setOrgId(orgId);
		portfolioQbe.setTableName("WorkflPortfolio");
		// deleted true wins over started and selects status 8. Otherwise started false selects
		// status 1. With deleted null or false and started null or true, no status condition is
		// added.
		if (BooleanUtil.isTrue(deleted)) {
			portfolioQbe.setStatusId(Integer.valueOf(8));
		} else if (BooleanUtil.isFalse(started)) {
			portfolioQbe.setStatusId(Integer.valueOf(1));
		}

		try {
			this.addFilterConditions(filterSet, portfolioQbe);
		} catch (DatabaseException e) {
			throw WorkflowListBase.wrapException(
					"Cannot set workflow filter set to get portfolios of user for workflow pattern " + portfolioQbe,
					e);
		}

		// The config is fetched before the union branch because it is used again further down for
		// the document-name switch.
		WorkflowConf workflowConfig = this.workflowConfigs.getConfig(orgId);
		// Runs only when both request flags are absent. The base query then becomes a union of
		// "started by user" and "created by user with status 1". For user 42 that is startedBy=42
		// UNION (createdBy=42 AND status=1). Each branch receives the filter conditions
		// separately, so the filters apply to both halves.
		if (workflowConfig.isEnabled("show_unstarted_workflows_in_startedworklow_list") && started == null
				&& deleted == null) {
			WorkflPortfolio unionPortfolio = new WorkflPortfolio();
			if (userIdId != null) {
				unionPortfolio.setCreatedBy(userIdId);
			}

			unionPortfolio.setOrgId(orgId);
			unionPortfolio.setTableName("WorkflPortfolio");
			unionPortfolio.setStatusId(Integer.valueOf(1));
			try {
				this.addFilterConditions(filterSet, unionPortfolio);
			} catch (DatabaseException e) {
				throw WorkflowListBase.wrapException(
						"Cannot set workflow filter set to get portfolios of user for workflow pattern " + portfolioQbe,
						e);
			}

			// An empty holder whose only content is the two unions. It replaces portfolioQbe so
			// that listPortfolios runs the union instead of the single pattern.
			WorkflPortfolio unionPortfolio2 = new WorkflPortfolio();

			try {
				unionPortfolio2.addUnion(unionPortfolio);
				unionPortfolio2.addUnion(portfolioQbe);
				portfolioQbe = unionPortfolio2;
			} catch (DatabaseException e) {
				throw WorkflowListBase.wrapException(
						"Cannot set created union pattern to get portfolios of user for workflow pattern "
								+ portfolioQbe,
						e);
			}
		}

		// Copied into an ArrayList so the list is mutable before the manager and observer results
		// are appended.
		List<WorkflPortfolio> portfolios = new ArrayList<>(portfolioUtils.listPortfolios(portfolioQbe, this.connection));
		// Manager and observer lookups need a concrete user, so a call without a user ID stops at
		// the base query.
		if (userIdId != null) {
			SecSignID secSignID = this.secSignIdResolver.getSecSignIdByUserIdId(userIdId);
			UserGroupDao userGroupDao = new UserGroupDao(this.appContext, this.userSession);
			// Two group sources are gathered: user groups from UserGroupDao and generic group IDs
			// resolved from the user's SecSignID. Either set may be empty.
			Set<Long> groupIdIds = userGroupDao.findGroupIds(userIdId, this.connection);
			Set<Long> secSignIdUserGroupIds = this.groupResolver.getGroupIds(secSignID);
			// Select patterns for the portfolio ID column of the manager and observer sub-queries
			WorkflPfManager adminPortfolioManager = new WorkflPfManager();
			adminPortfolioManager.setPortfolioId(Long.valueOf(1L));
			WorkflPfObserver adminPortfolioObserver = new WorkflPfObserver();
			adminPortfolioObserver.setPortfolioId(Long.valueOf(1L));
			WorkflPfManager portfolioManager = new WorkflPfManager();
			WorkflPfObserver portfolioObserver = new WorkflPfObserver();
			// This branch matches rows that name the user directly. It is used alone when the user
			// has no groups, or as the last union branch otherwise.
			WorkflPfManager unionUserPortfolioManager = new WorkflPfManager();
			unionUserPortfolioManager.setUserId(userIdId);
			unionUserPortfolioManager.setSelectPattern(adminPortfolioManager);
			unionUserPortfolioManager.setTableName("WorkflPfManager");
			WorkflPfObserver unionUserPortfolioObserver = new WorkflPfObserver();
			unionUserPortfolioObserver.setUserId(userIdId);
			unionUserPortfolioObserver.setSelectPattern(adminPortfolioObserver);
			unionUserPortfolioObserver.setTableName("WorkflPfObserver");
			// When any group ID exists, the manager and observer patterns become unions. They hold
			// one branch per user group (userGroupId column), one per generic group
			// (genericUserGroupId column) and finally the direct user branch. For example, groups
			// {7} and no generic groups give "group 7 UNION user 42" for both managers and
			// observers.
			if (CollectionUtils.isNotEmpty(groupIdIds) || CollectionUtils.isNotEmpty(secSignIdUserGroupIds)) {
				if (CollectionUtils.isNotEmpty(groupIdIds)) {
					Iterator groupIdIterator = groupIdIds.iterator();

					while (groupIdIterator.hasNext()) {
						Long userGroupId = (Long) groupIdIterator.next();
						WorkflPfManager unionPortfolioManager = new WorkflPfManager();
						unionPortfolioManager.setUserGroupId(userGroupId);
						// Every branch reuses the same select pattern object, so all union members
						// select the same column for the IN sub-query.
						unionPortfolioManager.setSelectPattern(adminPortfolioManager);
						unionPortfolioManager.setTableName("WorkflPfManager");

						try {
							portfolioManager.addUnion(unionPortfolioManager);
						} catch (DatabaseException e) {
							throw WorkflowListBase.wrapException("Cannot add portfolio manager usergroup union pattern",
									e);
						}

						WorkflPfObserver unionUserGroupPortfolioObserver = new WorkflPfObserver();
						unionUserGroupPortfolioObserver.setUserGroupId(userGroupId);
						unionUserGroupPortfolioObserver.setSelectPattern(adminPortfolioObserver);
						unionUserGroupPortfolioObserver.setTableName("WorkflPfObserver");

						try {
							portfolioObserver.addUnion(unionUserGroupPortfolioObserver);
						} catch (DatabaseException e) {
							throw WorkflowListBase.wrapException(
									"Cannot add portfolio observer usergroup union pattern", e);
						}
					}
				}

				if (CollectionUtils.isNotEmpty(secSignIdUserGroupIds)) {
					Iterator genericGroupIdIterator = secSignIdUserGroupIds.iterator();

					while (genericGroupIdIterator.hasNext()) {
						Long genericGroupId = (Long) genericGroupIdIterator.next();
						WorkflPfManager unionSecSignUserGroupPortfolioManager = new WorkflPfManager();
						unionSecSignUserGroupPortfolioManager.setGenericUserGroupId(genericGroupId);
						unionSecSignUserGroupPortfolioManager.setSelectPattern(adminPortfolioManager);
						unionSecSignUserGroupPortfolioManager.setTableName("WorkflPfManager");

						try {
							portfolioManager.addUnion(unionSecSignUserGroupPortfolioManager);
						} catch (DatabaseException e) {
							throw WorkflowListBase.wrapException(
									"Cannot add portfolio manager generic usergroup union pattern", e);
						}

						WorkflPfObserver unionSecSignUserGroupPortfolioObserver = new WorkflPfObserver();
						unionSecSignUserGroupPortfolioObserver.setGenericUserGroupId(genericGroupId);
						unionSecSignUserGroupPortfolioObserver.setSelectPattern(adminPortfolioObserver);
						unionSecSignUserGroupPortfolioObserver.setTableName("WorkflPfObserver");

						try {
							portfolioObserver.addUnion(unionSecSignUserGroupPortfolioObserver);
						} catch (DatabaseException e) {
							throw WorkflowListBase.wrapException(
									"Cannot add portfolio observer generic usergroup union pattern", e);
						}
					}
				}

				try {
					portfolioManager.addUnion(unionUserPortfolioManager);
				} catch (DatabaseException e) {
					throw WorkflowListBase.wrapException("Cannot add portfolio manager user union pattern", e);
				}

				try {
					portfolioObserver.addUnion(unionUserPortfolioObserver);
				} catch (DatabaseException e) {
					throw WorkflowListBase.wrapException("Cannot add portfolio observer user union pattern", e);
				}
			} else {
				// Without groups there is nothing to union, so the direct user patterns are used
				// as they are.
				portfolioManager = unionUserPortfolioManager;
				portfolioObserver = unionUserPortfolioObserver;
			}

			// A fresh pattern for the managed query. It is scoped to the org and, for deleted
			// listings, to status 8, but it carries no started or created condition, and the
			// status-1 rule of the base query does not apply here.
			portfolioQbe = new WorkflPortfolio();
			portfolioQbe.setOrgId(orgId);
			portfolioQbe.setTableName("WorkflPortfolio");
			if (BooleanUtil.isTrue(deleted)) {
				portfolioQbe.setStatusId(Integer.valueOf(8));
			}

			List foundPortfolios;
			try {
				// Table name and select pattern are set again because, in the group case,
				// portfolioManager is an empty union holder that has neither yet; in the else case
				// this repeats values already set.
				portfolioManager.setTableName("WorkflPfManager");
				portfolioManager.setSelectPattern(adminPortfolioManager);
				// Matches portfolios whose workflPortfolioId is among the IDs selected by the
				// manager union.
				portfolioQbe.addCondition("workflPortfolioId", BusinessObject.IN, portfolioManager);
				this.addFilterConditions(filterSet, portfolioQbe);
			} catch (DatabaseException e) {
				throw WorkflowListBase.wrapException("Cannot set QBE IN pattern fort portfolios managed by user", e);
			}

			foundPortfolios = portfolioUtils.listPortfolios(portfolioQbe, this.connection);
			// Tagging managedBy makes storeApprovalData emit the managedby user fields for these
			// entries. A portfolio found by several queries appears several times until
			// filterPortfolios applies distinct(), which merges entries only as far as
			// WorkflPortfolio.equals treats them as equal.
			if (CollectionUtils.isNotEmpty(foundPortfolios)) {
				Iterator managedIterator = foundPortfolios.iterator();

				while (managedIterator.hasNext()) {
					WorkflPortfolio portfolio = (WorkflPortfolio) managedIterator.next();
					portfolio.setManagedBy(userIdId);
				}

				portfolios = CollectionUtils.concatLists(portfolios, foundPortfolios);
			}

			// The observer query repeats the managed query's pattern with the observer union as
			// the IN sub-query.
			portfolioQbe = new WorkflPortfolio();
			portfolioQbe.setOrgId(orgId);
			portfolioQbe.setTableName("WorkflPortfolio");
			if (BooleanUtil.isTrue(deleted)) {
				portfolioQbe.setStatusId(Integer.valueOf(8));
			}

			try {
				portfolioObserver.setTableName("WorkflPfObserver");
				portfolioObserver.setSelectPattern(adminPortfolioObserver);
				portfolioQbe.addCondition("workflPortfolioId", BusinessObject.IN, portfolioObserver);
				this.addFilterConditions(filterSet, portfolioQbe);
			} catch (DatabaseException e) {
				throw WorkflowListBase.wrapException("Cannot set QBE IN pattern fort portfolios observed by user", e);
			}

			foundPortfolios = portfolioUtils.listPortfolios(portfolioQbe, this.connection);
			if (!foundPortfolios.isEmpty()) {
				Iterator observedIterator = foundPortfolios.iterator();

				while (observedIterator.hasNext()) {
					WorkflPortfolio portfolioObservedByUser = (WorkflPortfolio) observedIterator.next();
					// Marks these entries so the observedby user fields are filled for them later.
					portfolioObservedByUser.setObservedBy(userIdId);
				}

				portfolios = CollectionUtils.concatLists(portfolios, foundPortfolios);
			}
		}

		Log.info("Found " + portfolios.size() + " portfolios "
				+ (userIdId != null ? "created (or can be managed) by user " + byId : "") + "in "
				+ (System.currentTimeMillis() - start) + "ms.");
		// Closed portfolios are kept only when deleted is true; with deleted null or false they
		// are dropped.
		portfolios = WorkflowPortfolioListService.filterPortfolios(portfolios, BooleanUtil.isNotTrue(deleted));
		// Documents are loaded only when this org config switch is enabled. The last argument
		// false means no current step is resolved and no step rights are added.
		boolean isWithDocuments = workflowConfig.isEnabled("showdocname_in_startedworkflow_list");
		long taskStart = System.currentTimeMillis();
		Map<String, Object> portfolioDetails = this.getPortfolioDetails(portfolios, true, isWithDocuments, false);
		Log.debug("Getting details for created portfolios including steps took "
				+ (System.currentTimeMillis() - taskStart) + "ms.");
		return portfolioDetails;
	}

	/**
	 * Returns a map from portfolio ID string to detail map, or an empty map for a null or empty
	 * list. Steps, and documents when requested, are loaded for all IDs in one batch call each
	 * rather than once per portfolio. In signature-request mode each portfolio's current step is
	 * resolved, portfolios without one are skipped, and the step rights are added.
	 * isSignerVisibleOnly and isSignableOnly are fixed at false here.
	 */
	public Map<String, Object> getPortfolioDetails(List<WorkflPortfolio> portfolios, boolean isAlreadyFilteredPortfolio,
			boolean includeDocuments, boolean isSigRequestList) throws SQLException, ApiException, WorkflowException {
		if (CollectionUtils.isNullOrEmpty(portfolios)) {
			return Collections.emptyMap();
		} else {
			Log.debug("Get portfolio details for " + portfolios.size() + " portfolios in list.");
			boolean isSignerVisibleOnly = false;
			boolean isSignableOnly = false;
			Set<Long> listSetPortfolioIds = portfolios.stream().map(BusinessObject::getId)
					.collect(Collectors.toSet());
			DocumentDao documentDao = new DocumentDao(this.appContext, this.userSession);
			WorkflPfStepDao stepDao = new WorkflPfStepDao(this.appContext, this.userSession);
			// Lists that were not filtered earlier (the signer list) must have their document
			// visibility restricted per signer.
			boolean isSignerRestrictedDocumentsVisibleOnly = !isAlreadyFilteredPortfolio;
			boolean isUserSelectionRestricted = true;
			Map<Long, List<WorkflPfStep>> stepListByPortfolioId = stepDao.loadStepsByPortfolio(listSetPortfolioIds,
					this.connection);
			// Stays null when documents are not requested, and the loop then passes a null
			// document list, which leaves "docs" empty.
			Map<Long, List<WorkflDocument>> documentListByPortfolioId = null;
			if (includeDocuments) {
				documentListByPortfolioId = documentDao.loadDocumentsByPortfolios(listSetPortfolioIds, false,
						this.connection);
			}

			// A HashMap, so the order of the input list is not kept in the result.
			HashMap<String, Object> portfolioIdStr = new HashMap<>();
			Iterator<WorkflPortfolio> iterator = portfolios.iterator();

			while (true) {
				while (iterator.hasNext()) {
					WorkflPortfolio portfolio = iterator.next();
					WorkflPfStep portfolioStep = null;
					List<WorkflDocument> documentList = null;
					Long portfolioStepId = null;
					if (isSigRequestList) {
						// getPortfolioStep stores the step on the portfolio, so the lookups done
						// earlier in refreshPortfolios are reused here.
						portfolioStep = this.getPortfolioStep(portfolio);
						if (portfolioStep == null) {
							continue;
						}
						portfolioStepId = portfolioStep.getId();
					}

					if (includeDocuments && documentListByPortfolioId != null) {
						if (!isAlreadyFilteredPortfolio) {
							// The document endpoint check runs only for unfiltered lists, using
							// the resolved step ID, before the documents are attached.
							this.urlRegistry.checkDocumentEndpoint(portfolio, portfolioStepId,
									"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
									isSignerRestrictedDocumentsVisibleOnly, isUserSelectionRestricted);
						}

						documentList = (List) documentListByPortfolioId.get(portfolio.getId());
					}

					Map<String, Object> portfolioSteps = this.getPortfolioDetailsWithDocs(portfolio, documentList,
							portfolioStepId, isAlreadyFilteredPortfolio, isSignerVisibleOnly, isSignableOnly);
					// The value is null when the batch load returned no steps for this ID.
					portfolioSteps.put("steps", stepListByPortfolioId.get(portfolio.getId()));
					if (isSigRequestList && portfolioStep != null) {
						// All five flags are passed as false, and the resulting map is stored next
						// to the ID of the step the user has to sign.
						Map<String, Object> stepRights = this.stepResolver.getStepRights(portfolioStep,
								portfolio.getId(), false, false, false, false, false);
						portfolioSteps.put("workflowstepidtosign", portfolioStep.getId());
						portfolioSteps.put("workflowstep", stepRights);
					}

					// Keyed by the ID string, so a repeated portfolio overwrites its earlier
					// entry.
					portfolioIdStr.put(portfolio.getId().toString(), portfolioSteps);
				}

				return portfolioIdStr;
			}
		}
	}

	/**
	 * Drops closed portfolios when excludeClosed is set. In every case it drops portfolios whose
	 * direct-signature flag is true (null and false are kept). distinct() then keeps the first
	 * occurrence in encounter order. For example, [A, B(direct), A, C(closed)] with excludeClosed
	 * true gives [A].
	 */
	public static List<WorkflPortfolio> filterPortfolios(List<WorkflPortfolio> portfolios, boolean excludeClosed) {
		Stream<WorkflPortfolio> portfolioStream = portfolios.stream();
		if (excludeClosed) {
			portfolioStream = portfolioStream
					.filter(p -> !PortfolioStatusText.isClosedStatus(p.getStatus()));
		}

		List<WorkflPortfolio> portfolioList = portfolioStream
				.filter(p -> BooleanUtil.isNotTrue(p.isDirectSignature())).distinct().collect(Collectors.toList());
		return portfolioList;
	}

	/**
	 * When isRestrictedEndpoint reports true, the org-wide list is built with no user ID.
	 * Otherwise the call goes through loadPortfolioData for the logged-in user, which then passes
	 * its own login check.
	 */
	@Override
	public Map<String, Object> loadSettingsData(Set<FilterCondition<?>> filterSet)
			throws SQLException, ApiException, WorkflowException {
		return !this.orgContext.isRestrictedEndpoint(restrictedEndpoints, this.appContext, this.connection)
				? this.loadPortfolioData(this.orgContext.getUserId(), filterSet)
				: this.getPortfoliosOfUser(null, filterSet, this.asyncExecutor.getBooleanParam("deleted"),
						this.asyncExecutor.getBooleanParam("started"), this.orgContext.getOrgId());
	}

	/**
	 * Builds the signer's list. A union of active step-signer rows covers the user directly
	 * (signer kind 1), the lowercased SecSignID name (kind 1) and each user group and generic
	 * group (kind 2). Portfolios are then found through those steps, by a fast query when
	 * signableOnly is false or by a current-step query plus an unordered-portfolio query when it
	 * is true. The result is pruned by the same-signer rule, unsignable states and
	 * filterPortfolios, assigned to the workflow collection, then expanded in signature-request
	 * mode.
	 */
	@Override
	public Map<String, Object> loadPortfolioDataFiltered(Long userIdId, boolean signableOnly,
			Set<FilterCondition<?>> filterSet) throws ApiException, SQLException, WorkflowException {
		Long orgId = this.orgContext.getOrgId();
		Long currentUserId = this.orgContext.getUserId();
		// As in loadPortfolioData, the check happens before any lookup. Without it a null
		// currentUserId would fail at equals below.
		if (currentUserId == null) {
			throw new ApiException("Cannot get portfolio details list. A user must be logged in.", 401);
		}
		if (!currentUserId.equals(userIdId)) {
			urlRegistry.checkEndpoint("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
		}
		long start = System.currentTimeMillis();
		// The resolved UserId is used only in log messages.
		UserId userId = this.userResolver.getUserId(userIdId);
		if (signableOnly) {
			Log.info("Get portfolios user '" + userId + "' must sign in org '"
					+ this.appContext.getOrgName(orgId, this.connection) + "' (" + orgId + ")");
		} else {
			Log.info("Get portfolios user '" + userId + "' is signer in org '"
					+ this.appContext.getOrgName(orgId, this.connection) + "' (" + orgId + ")");
		}

		SecSignID secSignID = this.secSignIdResolver.getSecSignIdByUserIdId(userIdId);
		UserGroupDao userGroupDao = new UserGroupDao(this.appContext, this.userSession);
		Set<Long> groupIdIds = userGroupDao.findGroupIds(userIdId, this.connection);
		Set<Long> secSignIdUserGroupIds = this.groupResolver.getGroupIds(secSignID);
		WflPfStepSigner adminPortfolioStepSigner = new WflPfStepSigner();
		adminPortfolioStepSigner.setStepId(Long.valueOf(1L));
		WflPfStepSigner portfolioStepSigner = new WflPfStepSigner();
		portfolioStepSigner.setUserId(userIdId);
		portfolioStepSigner.setSignerKind(Long.valueOf(1L));
		portfolioStepSigner.setActive(Boolean.TRUE);
		portfolioStepSigner.setSelectPattern(adminPortfolioStepSigner);
		portfolioStepSigner.setTableName("WflPfStepSigner");
		WflPfStepSigner secSignIdUserPortfolioStepSigner = null;
		// A signer row by name is matched only when the SecSignID exists and has a name. The name
		// is lowercased before it is used as the match value.
		if (secSignID != null && secSignID.getName() != null) {
			secSignIdUserPortfolioStepSigner = new WflPfStepSigner();
			secSignIdUserPortfolioStepSigner.setExtUserName(secSignID.getName().toLowerCase());
			secSignIdUserPortfolioStepSigner.setSignerKind(Long.valueOf(1L));
			secSignIdUserPortfolioStepSigner.setActive(Boolean.TRUE);
			secSignIdUserPortfolioStepSigner.setSelectPattern(adminPortfolioStepSigner);
			secSignIdUserPortfolioStepSigner.setTableName("WflPfStepSigner");
		}

		WflPfStepSigner unionPortfolioStepSigner = new WflPfStepSigner();
		// A union is built when there is any group or a name branch. The order is user groups,
		// then generic groups, then the direct user, then the name branch. With none of these, the
		// single direct pattern is used.
		if (CollectionUtils.isNotEmpty(groupIdIds) || CollectionUtils.isNotEmpty(secSignIdUserGroupIds)
				|| secSignIdUserPortfolioStepSigner != null) {
			if (CollectionUtils.isNotEmpty(groupIdIds)) {
				Iterator groupIdIterator = groupIdIds.iterator();

				while (groupIdIterator.hasNext()) {
					Long userGroupId = (Long) groupIdIterator.next();
					WflPfStepSigner unionUserGroupPortfolioStepSigner = new WflPfStepSigner();
					unionUserGroupPortfolioStepSigner.setUserGroupId(userGroupId);
					unionUserGroupPortfolioStepSigner.setSignerKind(Long.valueOf(2L));
					unionUserGroupPortfolioStepSigner.setActive(Boolean.TRUE);
					unionUserGroupPortfolioStepSigner.setSelectPattern(adminPortfolioStepSigner);
					unionUserGroupPortfolioStepSigner.setTableName("WflPfStepSigner");

					try {
						unionPortfolioStepSigner.addUnion(unionUserGroupPortfolioStepSigner);
					} catch (DatabaseException e) {
						throw WorkflowListBase.wrapException(
								"Cannot add signer usergroup portfolio union pattern", e);
					}
				}
			}

			if (CollectionUtils.isNotEmpty(secSignIdUserGroupIds)) {
				Iterator genericGroupIdIterator = secSignIdUserGroupIds.iterator();

				while (genericGroupIdIterator.hasNext()) {
					Long genericGroupId = (Long) genericGroupIdIterator.next();
					WflPfStepSigner unionSecSignIdUserGroupPortfolioStepSigner = new WflPfStepSigner();
					unionSecSignIdUserGroupPortfolioStepSigner.setGenericUserGroupId(genericGroupId);
					unionSecSignIdUserGroupPortfolioStepSigner.setSignerKind(Long.valueOf(2L));
					unionSecSignIdUserGroupPortfolioStepSigner.setActive(Boolean.TRUE);
					unionSecSignIdUserGroupPortfolioStepSigner.setSelectPattern(adminPortfolioStepSigner);
					unionSecSignIdUserGroupPortfolioStepSigner.setTableName("WflPfStepSigner");

					try {
						unionPortfolioStepSigner.addUnion(unionSecSignIdUserGroupPortfolioStepSigner);
					} catch (DatabaseException e) {
						throw WorkflowListBase.wrapException(
								"Cannot add signer usergroup portfolio union pattern", e);
					}
				}
			}

			try {
				unionPortfolioStepSigner.addUnion(portfolioStepSigner);
			} catch (DatabaseException e) {
				throw WorkflowListBase.wrapException("Cannot add signer portfolio union pattern", e);
			}

			if (secSignIdUserPortfolioStepSigner != null) {
				try {
					unionPortfolioStepSigner.addUnion(secSignIdUserPortfolioStepSigner);
				} catch (DatabaseException e) {
					throw WorkflowListBase.wrapException(
							"Cannot add extusername signer portfolio union pattern", e);
				}
			}
		} else {
			unionPortfolioStepSigner = portfolioStepSigner;
		}

		// The fast query serves the "is signer" list. The signableOnly list takes the other path,
		// which checks the portfolio's own step column and active states.
		boolean fastQuery = !signableOnly;
		PortfolioUtils portfolioUtils = new PortfolioUtils(this.appContext, this.userSession);
		List listPortfolios;
		if (fastQuery) {
			WorkflPortfolio portfolioByStepFastQbe = new WorkflPortfolio();

			try {
				// Nested chain: the portfolio ID must be in the portfolioId column of uncompleted
				// steps whose step ID is in the signer union. For example, signer rows for steps
				// {10, 11}, where step 10 is uncompleted in portfolio 5, select portfolio 5.
				WorkflPfStep globalConditionStep = new WorkflPfStep();
				globalConditionStep.setPortfolioId(Long.valueOf(1L));
				WorkflPfStep portfolioCondition = new WorkflPfStep();
				portfolioCondition.addCondition("workflPfStepId", BusinessObject.IN, unionPortfolioStepSigner);
				portfolioCondition.setCompleted(Boolean.FALSE);
				portfolioCondition.setTableName("WorkflPfStep");
				portfolioCondition.setSelectPattern(globalConditionStep);
				portfolioByStepFastQbe.setOrgId(orgId);
				portfolioByStepFastQbe.addCondition("WorkflPortfolioId", BusinessObject.IN, portfolioCondition);
				portfolioByStepFastQbe.setTableName("WorkflPortfolio");
				this.addFilterConditions(filterSet, portfolioByStepFastQbe);
			} catch (DatabaseException e) {
				throw WorkflowListBase.wrapException(
						"Cannot get portfolios for user as signer for nested pattern", e);
			}

			listPortfolios = new ArrayList<>(portfolioUtils.listPortfolios(portfolioByStepFastQbe, this.connection));
		} else {
			// The condition is on the portfolio's own workflPfStepId column, so only portfolios
			// whose current step is one of the user's signer steps match, restricted to
			// ACTIVE_STATES.
			WorkflPortfolio portfolioByStepDbBigQbe = new WorkflPortfolio();
			portfolioByStepDbBigQbe.setOrgId(orgId);

			try {
				unionPortfolioStepSigner.setTableName("WflPfStepSigner");
				portfolioByStepDbBigQbe.addCondition("workflPfStepId", BusinessObject.IN, unionPortfolioStepSigner);
				portfolioByStepDbBigQbe.addCondition("portfolioState", BusinessObject.IN,
						Arrays.asList(PortfolioStatusText.ACTIVE_STATES));
				this.addFilterConditions(filterSet, portfolioByStepDbBigQbe);
			} catch (DatabaseException e) {
				throw WorkflowListBase.wrapException(
						"Cannot get portfolios user is signer in workflow portfolio steps for pattern list", e);
			}

			listPortfolios = new ArrayList<>(portfolioUtils.listPortfolios(portfolioByStepDbBigQbe, this.connection));
			// Counts unordered active portfolios in the org first, so the nested query for them
			// runs only when the count is above zero.
			WorkflPortfolio emailIpFastQbe = new WorkflPortfolio();
			emailIpFastQbe.setOrdered(Boolean.FALSE);
			emailIpFastQbe.setOrgId(orgId);

			try {
				emailIpFastQbe.addCondition("portfolioState", BusinessObject.IN, Arrays.asList(PortfolioStatusText.ACTIVE_STATES));
			} catch (DatabaseException e) {
				throw WorkflowListBase.wrapException("Cannot get number of unordered portfolios in org", e);
			}

			long countEmailIp = portfolioUtils.countPortfolios(emailIpFastQbe, this.connection);
			if (countEmailIp > 0L) {
				// Unordered portfolios are matched through any uncompleted and unskipped step the
				// user signs, not through a single current step. The results are appended and may
				// duplicate entries that the later distinct() removes.
				WorkflPortfolio emailIpQbe = new WorkflPortfolio();
				emailIpQbe.setOrgId(orgId);

				try {
					WorkflPfStep ws = new WorkflPfStep();
					ws.setPortfolioId(Long.valueOf(1L));
					WorkflPfStep wps = new WorkflPfStep();
					wps.addCondition("workflPfStepId", BusinessObject.IN, unionPortfolioStepSigner);
					wps.setCompleted(Boolean.FALSE);
					wps.setSkipped(Boolean.FALSE);
					wps.setTableName("WorkflPfStep");
					wps.setSelectPattern(ws);
					emailIpQbe.setTableName("WorkflPortfolio");
					emailIpQbe.setOrdered(Boolean.FALSE);
					emailIpQbe.addCondition("workflPortfolioId", BusinessObject.IN, wps);
					emailIpQbe.addCondition("portfolioState", BusinessObject.IN, Arrays.asList(PortfolioStatusText.ACTIVE_STATES));
					this.addFilterConditions(filterSet, emailIpQbe);
				} catch (DatabaseException e) {
					throw WorkflowListBase.wrapException(
							"Cannot get portfolios for user as signer for nested pattern", e);
				}

				List<WorkflPortfolio> emailIpPortfolios = portfolioUtils.listPortfolios(emailIpQbe, this.connection);
				if (!emailIpPortfolios.isEmpty()) {
					listPortfolios.addAll(emailIpPortfolios);
				}
			}
		}

		if (signableOnly) {
			Log.info("Found " + CollectionUtils.sizeOf(listPortfolios) + " portfolios user '" + userId
					+ "' must sign in org '" + this.appContext.getOrgName(orgId, this.connection)
					+ "' (" + orgId + ") " + "in " + (System.currentTimeMillis() - start) + "ms.");
		} else {
			Log.info("Found " + CollectionUtils.sizeOf(listPortfolios) + " portfolios user '" + userId
					+ "' is signer in org '" + this.appContext.getOrgName(orgId, this.connection) + "' (" + orgId
					+ ") " + "in " + (System.currentTimeMillis() - start) + "ms.");
		}

		// Works on the list in place with removeIf, which is why both branches above wrap the
		// query result in an ArrayList.
		this.filterPortfoliosFromPendingView(listPortfolios, currentUserId, orgId);
		// Unsignable states are always removed, while closed portfolios are removed only for the
		// signableOnly list.
		listPortfolios = filterPortfolios(removeUnsignablePortfolios(listPortfolios), signableOnly);
		// Resolves and stores each portfolio's current step and assigns it to the workflow
		// collection before details are built.
		this.refreshPortfolios(listPortfolios);
		boolean isShowDocName = this.workflowConfigs.getConfig(orgId).isEnabled("showdocname_in_sigrequest_list");
		// false means the document endpoint check and per-signer document resolution run in
		// getPortfolioDetails for this list.
		boolean isAlreadyFilteredPortfolio = false;
		long taskStart = System.currentTimeMillis();
		Map<String, Object> portfolioDetails = this.getPortfolioDetails(listPortfolios, isAlreadyFilteredPortfolio,
				isShowDocName, true);
		Log.debug("Getting details for portfolios to be signed including steps took "
				+ (System.currentTimeMillis() - taskStart) + "ms.");
		return portfolioDetails;
	}

	/**
	 * getStatus() must be non-null for every portfolio, because intValue() is called on it.
	 */
	public static List<WorkflPortfolio> removeUnsignablePortfolios(List<WorkflPortfolio> portfolios) {
		return portfolios.stream()
				.filter((p) -> !PortfolioStatusText.isUnsignableStatus(p.getStatus().intValue()))
				.collect(Collectors.toList());
	}

	/**
	 * Collects the manager and/or observer rows of the portfolio and returns true on the first row
	 * that names the user, a user group the user belongs to, or one of the user's generic group
	 * IDs. The result is cached in orgContext under a key that holds both flags, for example
	 * "isUserPortfolioManagerOrObserver::5::userIdId::42::true::false". With both flags false no
	 * rows are collected, and false is cached.
	 */
	public boolean isUserPortfolioManagerOrObserver(WorkflPortfolio portfolio, Long userIdId, boolean checkForManager,
			boolean checkForObserver) throws SQLException, WorkflowException {
		if (portfolio == null) {
			return false;
		} else if (userIdId == null) {
			return false;
		} else {
			String cacheKey = "isUserPortfolioManagerOrObserver::" + portfolio.getId() + "::userIdId::"
					+ userIdId + "::" + checkForManager + "::" + checkForObserver;
			if (this.orgContext.hasCachedValue(cacheKey)) {
				return (Boolean) this.orgContext.getCachedValue(cacheKey);
			} else {
				List<PortfolioAccessEntry> accessEntries = new ArrayList<>();
				List portfolioObservers;
				if (checkForManager) {
					WorkflPfManagerDao userPortfolioManagers = new WorkflPfManagerDao(this.appContext,
							this.userSession);
					WorkflPfManager managerCondition = new WorkflPfManager();
					managerCondition.setPortfolioId(portfolio.getId());
					portfolioObservers = userPortfolioManagers.findManagers(managerCondition, this.connection);
					accessEntries.addAll(portfolioObservers);
				}

				if (checkForObserver) {
					WorkflPfObserverDao userPortfolioObservers = new WorkflPfObserverDao(this.appContext,
							this.userSession);
					WorkflPfObserver observerCondition = new WorkflPfObserver();
					observerCondition.setPortfolioId(portfolio.getId());
					portfolioObservers = userPortfolioObservers.findObservers(observerCondition, this.connection);
					accessEntries.addAll(portfolioObservers);
				}

				// No rows at all means no one can match, so the SecSignID and group lookups are
				// skipped.
				if (CollectionUtils.isNullOrEmpty(accessEntries)) {
					this.orgContext.putCachedValue(cacheKey, Boolean.FALSE);
					return false;
				} else {
					SecSignID secSignID = this.secSignIdResolver.getSecSignIdByUserIdId(userIdId);
					UserGroupDao userGroupDao = new UserGroupDao(this.appContext, this.userSession);
					Set<Long> userGroupIdIds = null;
					Iterator entryIterator = accessEntries.iterator();

					while (entryIterator.hasNext()) {
						PortfolioAccessEntry accessEntry = (PortfolioAccessEntry) entryIterator.next();
						if (userIdId.equals(accessEntry.getUserId())) {
							this.orgContext.putCachedValue(cacheKey, Boolean.TRUE);
							return true;
						}

						// An entry with a group ID is checked by membership only; its secSignId
						// field is looked at only when the group ID is null.
						if (accessEntry.getGroupId() != null) {
							boolean isInUserGroup = userGroupDao.isMemberOf(userIdId, accessEntry.getGroupId(),
									this.connection);
							if (isInUserGroup) {
								this.orgContext.putCachedValue(cacheKey, Boolean.TRUE);
								return true;
							}
						} else if (accessEntry.getSecSignId() != null) {
							// The generic group IDs are fetched once, on the first entry that
							// needs them, and reused for the rest of the loop.
							if (userGroupIdIds == null) {
								userGroupIdIds = this.groupResolver.getGroupIds(secSignID);
							}

							if (userGroupIdIds.contains(accessEntry.getSecSignId())) {
								this.orgContext.putCachedValue(cacheKey, Boolean.TRUE);
								return true;
							}
						}
					}

					this.orgContext.putCachedValue(cacheKey, Boolean.FALSE);
					return false;
				}
			}
		}
	}

	/**
	 * Returns the step already stored on the portfolio if there is one. Ordered portfolios load
	 * the step named by currentStepId, while unordered ones (ordered false or null) ask
	 * findActiveStep for the logged-in user. A null result is stored too but, since null fails the
	 * first check, it is looked up again on the next call.
	 */
	public WorkflPfStep getPortfolioStep(WorkflPortfolio portfolio)
			throws SQLException, ApiException, WorkflowException {
		if (portfolio.getCurrentStep() != null) {
			return portfolio.getCurrentStep();
		} else {
			WorkflPfStep portfolioStep;
			if (BooleanUtil.isTrue(portfolio.isOrdered())) {
				portfolioStep = this.stepResolver.getPfStepById(portfolio.getCurrentStepId());
			} else {
				portfolioStep = this.stepResolver.findActiveStep(portfolio, this.orgContext.getUserId(), false);
			}

			portfolio.setCurrentStep(portfolioStep);
			return portfolioStep;
		}
	}

	/**
	 * Starts from portfolioToMap, adds portfolio and user fields through storeApprovalData, adds
	 * approval data only when PortfolioUtils.hasApprovals says so, and then stores the document
	 * maps under "docs". With no documents, "docs" is an empty list. A document whose portfolio ID
	 * differs from this portfolio makes the call fail with 500.
	 */
	public Map<String, Object> getPortfolioDetailsWithDocs(WorkflPortfolio portfolio,
			List<WorkflDocument> allWorkflowDocuments, Long portfolioStepId, boolean isAlreadyFiltered, 
			boolean isSignerVisibleOnly, boolean isSignableOnly) throws SQLException, ApiException, WorkflowException {
		Long portfolioId = portfolio.getId();
		Map<String, Object> portfolioMap = WorkflowListBase.portfolioToMap(portfolio);
		this.storeApprovalData(portfolio, portfolioMap);
		if (PortfolioUtils.hasApprovals(portfolio)) {
			this.loadApprovalData(portfolio, portfolioMap);
		}

		// Without a given step, the portfolio's current step ID drives document resolution.
		if (portfolioStepId == null) {
			portfolioStepId = portfolio.getCurrentStepId();
		}

		List documents;
		// Already filtered lists use the documents as loaded; otherwise
		// DocumentAttachments.resolve narrows them for this step and these flags.
		if (isAlreadyFiltered) {
			documents = allWorkflowDocuments;
		} else {
			documents = allWorkflowDocuments == null ? null : DocumentAttachments.resolve(allWorkflowDocuments, portfolio,
					portfolioStepId, isSignableOnly, isSignerVisibleOnly, this.appContext, this.connection);
		}

		LinkedList<HashMap<String, Object>> docMaps = new LinkedList<>();
		if (CollectionUtils.isNotEmpty(documents)) {
			Iterator documentIterator = documents.iterator();

			while (documentIterator.hasNext()) {
				WorkflDocument document = (WorkflDocument) documentIterator.next();
				if (!portfolioId.equals(document.getPortfolioId())) {
					throw new ApiException("Found workflow document which does not belong to the portfolio with ID '"
							+ portfolioId + "'.", 500);
				}

				HashMap<String, Object> docMap = DownloadUrlBuilder.build(document);
				docMaps.add(docMap);
			}
		}

		portfolioMap.put("docs", docMaps);
		return portfolioMap;
	}

	/**
	 * Writes the portfolio's identity and user fields, the viewer hash, metadata and redirect
	 * settings into map, creating the map if it is null, and returns it. Each putUserFields group
	 * sits in its own try block. An exception in one group leaves the keys written before it in
	 * place and does not stop later groups.
	 */
	@Override
	public Map<String, Object> storeApprovalData(WorkflPortfolio portfolio, Map<String, Object> map)
			throws WorkflowException, SQLException {
		Long portfolioId = portfolio.getId();
		if (map == null) {
			map = new HashMap<>();
		}

		map.put("portfolioid", portfolioId);
		map.put("portfolioname", portfolio.getName());
		map.put("portfolionote", portfolio.getNote());
		map.put("workflowcontextid", portfolio.getContextId());
		map.put("workflowcollectionid", portfolio.getCollectionId());
		map.put("collectionid", portfolio.getCollectionId());
		
		try {
			this.putUserFields("createdby", portfolio.getCreatedBy(), map);
			this.putUserFields("modifiedby", portfolio.getModifiedBy(), map);
		} catch (Exception e) {
		}

		try {
			this.putUserFields("startedby", portfolio.getStartedBy(), map);
			map.put("startedbyname", portfolio.getStartedByName());
		} catch (Exception e) {
		}

		try {
			this.putUserFields("lockedby", portfolio.getLockedBy(), map);
		} catch (Exception e) {
		}

		try {
			this.putUserFields("managedby", portfolio.getManagedBy(), map);
		} catch (Exception e) {
		}

		try {
			this.putUserFields("observedby", portfolio.getObservedBy(), map);
		} catch (Exception e) {
		}

		Long userId;
		// External sessions expose their own external user ID, and "exthash" carries that value
		// instead of the logged-in user ID.
		if (this.orgContext instanceof ExternalSessionContext) {
			userId = ((ExternalSessionContext) this.orgContext).getExternalUserId();
		} else {
			userId = this.orgContext.getUserId();
		}

		map.put("exthash", userId);
		MetaDataStorer workflPfMetaDataDao = new MetaDataStorer(this.appContext, this.userSession);
		// The flag true and the org ID are passed as shown to MetaDataStorer.loadMetaData. An
		// empty result adds neither "metadata" nor any redirect keys.
		List<WorkflPfMetaData> metaDataList = workflPfMetaDataDao.loadMetaData(portfolioId, this.orgContext.getOrgId(),
				true, this.connection);
		if (!metaDataList.isEmpty()) {
			ArrayList<HashMap<String, String>> apiMetaDataList = new ArrayList<>();
			Iterator metaDataIterator = metaDataList.iterator();

			while (metaDataIterator.hasNext()) {
				WorkflPfMetaData entry = (WorkflPfMetaData) metaDataIterator.next();
				HashMap<String, String> e = WorkflowListBase.toMetaDataEntry(entry);
				apiMetaDataList.add(e);
			}

			map.put("metadata", apiMetaDataList);
			HashMap<String, String> metaDataMap = MetaDataStorer.toMap(metaDataList);
			// Boolean.parseBoolean gives false for null or any text other than "true" in any case,
			// so a missing Enabled key means no redirect keys are written.
			if (Boolean.parseBoolean(
					metaDataMap.get("redirectToApplicationAtWorkflowEnd.Enabled"))) {
				String url = metaDataMap.get("redirectToApplicationAtWorkflowEnd.Url");
				String declineUrl = metaDataMap
						.get("redirectToApplicationAtWorkflowEnd.DeclineUrl");
				String name = metaDataMap
						.get("redirectToApplicationAtWorkflowEnd.Name");
				String message = metaDataMap
						.get("redirectToApplicationAtWorkflowEnd.Message");
				String timeout = metaDataMap
						.get("redirectToApplicationAtWorkflowEnd.Timeout");
				WorkflowConf config = this.workflowConfigs.getConfig(this.orgContext.getOrgId());
				// With this switch on, both URLs get the portfolio ID as a query parameter, for
				// example "portfolioid=5" for portfolio 5.
				if (config.isEnabled("redirecturl_add_portfolioid")) {
					url = Request.appendQuery(url, "portfolioid=" + portfolioId);
					declineUrl = Request.appendQuery(declineUrl, "portfolioid=" + portfolioId);
				}

				map.put("redirect", Boolean.TRUE);
				map.put("redirecturl", url);
				map.put("redirectdeclineurl", declineUrl);
				map.put("redirectname", name);
				map.put("redirectmessage", message);
				// The timeout text is converted with BooleanUtil.parseNumber before it is stored.
				map.put("redirecttimeout", BooleanUtil.parseNumber(timeout));
			}
		}

		return map;
	}

	/**
	 * Loads all approvals of the portfolio, then their data rows in a single query with an IN list
	 * of approval IDs. "workflowapproval" is written only when approvals exist, and
	 * "workflowapprovaldata" only when data rows exist as well. The same map is returned.
	 */
	@Override
	public Map<String, Object> loadApprovalData(WorkflPortfolio portfolio, Map<String, Object> map)
			throws SQLException, WorkflowException {
		WorkflPfApproval approvalQbe = new WorkflPfApproval();
		approvalQbe.setPortfolioId(portfolio.getId());
		WorkflPfApprovalDao workflPfApprovalDao = new WorkflPfApprovalDao(this.appContext, this.userSession);
		List<WorkflPfApproval> approvals = workflPfApprovalDao.findApprovals(approvalQbe, this.connection);
		if (!approvals.isEmpty()) {
			WorkflApprovDataDao approvalDataDao = new WorkflApprovDataDao(this.appContext, this.userSession);
			WorkflApprovData dataQbe = new WorkflApprovData();
			Stream<Long> approvalIds = approvals.stream().map(BusinessObject::getId);
			List<Long> approvalIdList = approvalIds.collect(Collectors.toList());

			try {
				dataQbe.addCondition("workflPfApprovalId", BusinessObject.IN, approvalIdList);
			} catch (DatabaseException e) {
				throw new WorkflowException("Error while adding workflPfApprovalId List condition", e);
			}

			List<WorkflApprovData> approvalDatas = approvalDataDao.findApprovalData(dataQbe, this.connection);
			List<HashMap<String, Object>> approvalList = new ArrayList<>();
			Iterator approvalIterator = approvals.iterator();

			while (approvalIterator.hasNext()) {
				WorkflPfApproval approval = (WorkflPfApproval) approvalIterator.next();
				approvalList.add(WorkflowListBase.approvalToMap(approval));
			}

			map.put("workflowapproval", approvalList);
			if (!approvalDatas.isEmpty()) {
				map.put("workflowapprovaldata",
						approvalDatas.stream().map(WorkflowListBase::approvalDataToMap).collect(Collectors.toList()));
			}
		}

		return map;
	}

	/**
	 * Writes three keys per user: baseKey (signer info or an empty map), baseKey+"userid" and
	 * baseKey+"username". For baseKey "createdby" that is createdby, createdbyuserid and
	 * createdbyusername. A null ID writes the empty map and two nulls, a negative ID writes the
	 * name found among org members, and a positive ID writes signer info built from the user name.
	 */
	public void putUserFields(String baseKey, Long userId, Map<String, Object> map)
			throws SQLException, WorkflowException, ApiException {
		if (userId == null) {
			map.put(baseKey, Collections.emptyMap());
			map.put(baseKey + "userid", null);
			map.put(baseKey + "username", null);
		} else if (userId < 0L) {
			// Negative IDs belong to external users of the current org
			map.put(baseKey, Collections.emptyMap());
			map.put(baseKey + "userid", userId);
			String externalUserName = null;
			// The username stays null when no external member of the org has this ID, and the loop
			// stops at the first match.
			Iterator<ServiceFactory> memberIterator = this.asyncExecutor.getOrgMembers(this.orgContext.getOrgId());

			while (memberIterator.hasNext()) {
				ServiceFactory extMember = memberIterator.next();
				if (ServiceFactory.isExternalSession(extMember) && ((ExternalSessionContext) extMember)
						.getExternalUserId().equals(userId)) {
					externalUserName = extMember.getUserName();
					break;
				}
			}

			map.put(baseKey + "username", externalUserName);
		} else {
			map.put(baseKey + "userid", userId);
			UserId userIdObj = this.userResolver.getUserId(userId);
			String userName = this.userResolver.getUserName(userId);
			// Type 17 users get a full profile through getStepSigner, while any other type gets a
			// signer holding only the name.
			if (userIdObj.getUserIdTypeId().intValue() == 17) {
				map.put(baseKey, WorkflowListBase.toSignerInfo(this.getStepSigner(userName), false));
				map.put(baseKey + "username", userName);
			} else {
				WflPfStepSigner signer = new WflPfStepSigner();
				signer.setExtUserName(userName);
				map.put(baseKey, WorkflowListBase.toSignerInfo(signer, false));
				map.put(baseKey + "username", userName);
			}
		}
	}

	/**
	 * The result always carries the given name. Title, names, phone and email are copied only when
	 * the profile lookup returns one.
	 */
	@Override
	public WflPfStepSigner getStepSigner(String userName) throws WorkflowException, ApiException {
		WflPfStepSigner signer = new WflPfStepSigner();
		signer.setExtUserName(userName);
		IdProfile idProfile = this.profileLookup.getProfileByUserName(userName, true);
		if (idProfile != null) {
			signer.setTitle(idProfile.getTitle());
			signer.setFirstName(idProfile.getFirstName());
			signer.setLastName(idProfile.getLastName());
			signer.setMobilePhoneNr(idProfile.getMobilPhoneNr());
			signer.setEmail(idProfile.getEmailAddress());
		}

		return signer;
	}

	/**
	 * Null portfolio or step gives false. Without a user ID, only an external session can succeed,
	 * and only when its step ID and portfolio ID both match the arguments. With a user ID, the
	 * answer is whether findStepSigner returns a row, cached under a key such as
	 * "isUserSignerInPortfolio::5::userIdId::42::workflowPortfolioStep::10".
	 */
	@Override
	public boolean isSignerTurn(WorkflPortfolio portfolio, Long userIdId, WorkflPfStep step)
			throws SQLException, WorkflowException {
		if (portfolio != null && step != null) {
			if (userIdId == null) {
				if (this.orgContext instanceof ExternalSessionContext) {
					Long externalStepId = ((ExternalSessionContext) this.orgContext)
							.getStepId();
					Long externalPortfolioId = ((ExternalSessionContext) this.orgContext)
							.getPortfolioId();
					if (!step.getId().equals(externalStepId)) {
						return false;
					}

					return portfolio.getId().equals(externalPortfolioId);
				} else {
					return false;
				}
			} else {
				String cacheKey = "isUserSignerInPortfolio::" + portfolio.getId()
						+ "::userIdId::" + userIdId + "::" + "workflowPortfolioStep" + "::" + step.getId();
				if (this.orgContext.hasCachedValue(cacheKey)) {
					return (Boolean) this.orgContext.getCachedValue(cacheKey);
				} else {
					WflPfStepSigner signer = this.stepResolver.findStepSigner(portfolio, step, userIdId);
					Boolean isSignerInStep = signer != null;
					this.orgContext.putCachedValue(cacheKey, isSignerInStep);
					return isSignerInStep;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * The order of the steps matters. The step user is set first (the acting user for user-bound
	 * actions, otherwise null) and the collection entry is removed. Then the row is updated and
	 * listeners are notified, closure and status mail tasks are submitted, and finally
	 * recordPortfolioAction runs through appContext's portfolio service. A failure at any step
	 * stops the steps after it.
	 */
	@Override
	public void applyPortfolioAction(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action)
			throws ApiException, WorkflowException, SQLException {
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(this.appContext, this.userSession);
		Long userId;
		if (ServiceFactory.isExternalSession(this.orgContext)) {
			userId = ((ExternalSessionContext) this.orgContext).getExternalUserId();
		} else {
			userId = this.orgContext.getUserId();
		}

		workflPfStepDao.updateStepUser(step.getId(), action.isUserBound() ? userId : null, this.connection);
		WorkflowCollection workflowCollection = this.orgContext.getWorkflowCollection();
		// Removes the portfolio and step pair from the session's workflow collection before the
		// status changes.
		workflowCollection.removeEntry(portfolio.getId(), step.getId());
		this.applyPortfolioActionAs(portfolio, step.getId(), action);
		this.appContext.getWorkflowEvents().notifyAction(portfolio, step, action);
		// StatusChange.forStatus expands the action into the changes that closures and mails are
		// run for.
		List<StatusChange> changes = StatusChange.forStatus(portfolio, step, action);
		this.runClosuresAndNotifications(changes);
		this.appContext.getPortfolioService().recordPortfolioAction(portfolio, step, action);
	}

	@Override
	public void recordPortfolioAction(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action)
			throws SQLException, WorkflowException {
		// Approval rows are deleted only when the action's status maps to a finished portfolio
		// state. Any other status leaves them as they are.
		if (PortfolioStatusText.isFinishedState(PortfolioStatusText.toPortfolioState(action.getStatusId()))) {
			WorkflPfApprovalDao workflPfApprovalDao = new WorkflPfApprovalDao(this.appContext, this.userSession);
			long deletedEntries = workflPfApprovalDao.deleteApprovals(portfolio.getId(), this.connection);
			Log.debug("Deleted " + deletedEntries + " workflow approval entries for portfolio with ID '"
					+ portfolio.getId() + "' as portfolio was set into status "
					+ PortfolioStatusText.getName(action.getStatusId()));
		}

	}

	/**
	 * For each change, closures are looked up only when closures are enabled in the config. A
	 * closure task is submitted when any closure is found, and a status mail task is submitted
	 * unless the portfolio is a direct signature. Both tasks go to asyncExecutor, so they run
	 * outside this call.
	 */
	public void runClosuresAndNotifications(List<StatusChange> changes)
			throws SQLException, WorkflowException, ApiException {
		WorkflowConf workflowConf = this.workflowConfigs.getConfig(this.orgContext.getOrgId());
		ClosureDao closureDao = new ClosureDao(this.appContext, this.userSession);
		Iterator iterator = changes.iterator();

		while (true) {
			while (iterator.hasNext()) {
				StatusChange statusChange = (StatusChange) iterator.next();
				WorkflPortfolio portfolio = statusChange.getPortfolio();
				WorkflPfStep step = statusChange.getStep();
				PortfolioAction action = statusChange.getAction();
				int portfolioStatusId = action.getStatusId();
				List<WorkflPfClosure> portfolioClosures = null;
				// When closures are disabled, portfolioClosures stays null and no closure task is
				// created for this change.
				if (BooleanUtil.isTrue(workflowConf.getClosuresEnabled())) {
					Boolean isWithdrawClosure = Boolean.FALSE;
					Boolean isFinishClosure = Boolean.FALSE;
					// Status IDs 3 and 11 select finish closures. Status IDs 4, 33 and 19 (cancel)
					// and 5, 8, 9, 25 and 41 (error) select withdraw closures, as the mailer sorts
					// them. Any other status passes false for both.
					switch (portfolioStatusId) {
						case 3:
						case 11:
							isFinishClosure = Boolean.TRUE;
							break;
						case 4:
						case 33:
						case 19:
						case 5:
						case 8:
						case 9:
						case 25:
						case 41:
							isWithdrawClosure = Boolean.TRUE;
					}

					Log.info("Call closures for portfolio with ID '" + portfolio.getId()
							+ "' for workflow portfolio status '" + PortfolioStatusText.getName(portfolioStatusId)
							+ "'.");
					portfolioClosures = closureDao.findClosures(portfolio.getId(), isWithdrawClosure, isFinishClosure,
							this.connection);
					if (portfolioClosures.isEmpty()) {
						Log.debug("No closures defined for for portfolio with ID '" + portfolio.getId()
								+ "' for workflow portfolio status '" + PortfolioStatusText.getName(portfolioStatusId) + "'.");
					}
				} else {
					Log.info("Closures have been disable in the workflow configuration. No closures will be called for workflow portfolio status '"
							+ PortfolioStatusText.getName(portfolioStatusId) + "'.");
				}

				// A new mailer is created for each change, built from the same config and context.
				WorkflowMailer workflowMailer = new WorkflowMailer(workflowConf, this.orgContext);
				if (CollectionUtils.isNotEmpty(portfolioClosures)) {
					Callable<Void> closureTask = workflowMailer.createClosureTask(portfolioClosures, action,
							portfolio, step);
					this.asyncExecutor.submit(closureTask);
				}

				if (BooleanUtil.isTrue(portfolio.isDirectSignature())) {
					Log.debug("Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
				} else {
					Callable<Void> portfolioStatusTask = workflowMailer.createPortfolioStatusTask(portfolio, step,
							action);
					this.asyncExecutor.submit(portfolioStatusTask);
				}
			}

			return;
		}
	}

	/**
	 * Writes a single update to the portfolio row and returns a fresh copy read from the database.
	 * The status ID and the state derived from it are always set. Status 2 or 24 also records the
	 * current user and time as starter. The comment is stored through StringUtil.truncate with
	 * 1023, or the column is nulled when blank. An update count other than 1, or a
	 * DatabaseException, becomes an SQLException.
	 */
	@Override
	public WorkflPortfolio applyPortfolioActionAs(@NotNull WorkflPortfolio portfolio, Long stepId,
			PortfolioAction action) throws ApiException, WorkflowException, SQLException {
		Objects.requireNonNull(portfolio, "Cannot update portfolio status. Portfolio is null.");
		int status = action.getStatusId();
		int newState = PortfolioStatusText.toPortfolioState(status);
		String statusMessage = action.getComment();
		Log.debug("Update portfolio with ID '" + portfolio.getId() + "' status to "
				+ PortfolioStatusText.getName(status) + " and to portfolio state "
				+ PortfolioStatusText.getName(newState) + ".");
		// A single Date instance is used for the modified date, the started date and the
		// PortfolioUtils modified date, so all three carry the same time.
		Long currentUserId = this.orgContext.getUserId();
		Date now = new Date();
		ArrayList<String> nulls = new ArrayList<>();
		WorkflPortfolio updates = new WorkflPortfolio();
		updates.setModifiedDate(now);
		updates.setStatusId(Integer.valueOf(status));
		if (status == 2 || status == 24) {
			updates.setStartedBy(currentUserId);
			updates.setStartedDate(now);
		}

		updates.setPortfolioState(Integer.valueOf(newState));
		// A blank comment is added to the null-column list so the column is written as NULL rather
		// than left out of the update.
		if (StringUtil.isBlank(statusMessage)) {
			nulls.add("PortfolioStatusMsg");
		} else {
			updates.setStatusMessage(StringUtil.truncate(statusMessage, 1023));
		}

		// External sessions record their external user ID as modifier, and other sessions record
		// the logged-in user ID.
		if (ServiceFactory.isExternalSession(this.orgContext)) {
			updates.setModifiedBy(((ExternalSessionContext) this.orgContext).getExternalUserId());
		} else {
			updates.setModifiedBy(currentUserId);
		}

		// A null stepId leaves the current step column untouched.
		if (stepId != null) {
			updates.setCurrentStepId(stepId);
		}

		if (!nulls.isEmpty()) {
			updates.setNullColumns(nulls.toArray(new String[0]));
		}

		WorkflPortfolio condition = new WorkflPortfolio();
		condition.setId(portfolio.getId());
		PortfolioUtils portfolioUtils = new PortfolioUtils(this.appContext, this.userSession);
		portfolioUtils.setModifiedDate(now);

		try {
			long updateCounter = portfolioUtils.updatePortfolio(updates, condition, this.connection);
			// The condition holds only the ID, so zero rows means the portfolio is gone and more
			// than one would mean the ID is not unique; both abort.
			if (updateCounter != 1L) {
				throw new SQLException("Updated " + updateCounter
						+ " entries in table WorkflPortfolio for portfolio with ID '" + portfolio.getId()
						+ "'. Must be exactly one!");
			}
		} catch (DatabaseException e) {
			throw new SQLException("Cannot update portfolio with ID '" + portfolio.getId() + "'", e);
		}

		// Reads past the cache so the caller and portfolioCache both get the row as written.
		return this.getPortfolioChecked(portfolio.getId(), false);
	}

	/**
	 * Each recognised filter adds an AND condition to the pattern. The pattern must already carry
	 * an org ID, or the call fails, and a null pattern or empty filter set changes nothing.
	 * WorkflowName matches case-insensitively anywhere in the name, so "Contract" becomes
	 * LOWER(name) LIKE "%contract%". WorkflPfStatusId -1 adds nothing, and WorkflowId -2 matches
	 * any non-deleted workflow of the org. Unknown keys are ignored, and the status and workflow
	 * values must be Long.
	 */
	public void addFilterConditions(Set<FilterCondition<?>> filterSet, WorkflPortfolio portfolioCondition)
			throws ApiException, DatabaseException {
		if (portfolioCondition == null) {
			return;
		}

		if (portfolioCondition.getOrgId() == null) {
			throw new ApiException("The workflow portfolio pattern has not orgId set.");
		}

		if (!CollectionUtils.isNotEmpty(filterSet)) {
			return;
		}

		for (final FilterCondition filter : filterSet) {
			WorkflPortfolio innerCondition;
			switch (filter.getKey()) {
				case "WorkflowName":
					innerCondition = new WorkflPortfolio();
					innerCondition.setColumnFunction("name", BusinessObject.LOWER);
					innerCondition.addCondition("name", BusinessObject.LIKE, "%" + filter.getValue().toString().toLowerCase() + "%");
					portfolioCondition.addAndCondition(innerCondition);
					break;
				case "WorkflPfStatusId":
					if (!filter.getValue().equals(-1L)) {
						innerCondition = new WorkflPortfolio();
						// The Long filter value is narrowed to int, because the status column
						// takes an Integer.
						innerCondition.setStatusId(Integer.valueOf(((Long) filter.getValue()).intValue()));
						portfolioCondition.addAndCondition(innerCondition);
					}
					break;
				case "WorkflowId":
					innerCondition = new WorkflPortfolio();
					if (filter.getValue().equals(-2L)) {
						Workflow workflow = new Workflow();
						// As in the other select patterns here, setting workflowId on this object
						// names the column that the IN sub-query selects.
						workflow.setWorkflowId(Long.valueOf(1L));
						Workflow workflowCondition = new Workflow();
						workflowCondition.setDeleted(Boolean.FALSE);
						workflowCondition.setTableName("Workflow");
						workflowCondition.setOrgId(this.orgContext.getOrgId());
						workflowCondition.setSelectPattern(workflow);
						innerCondition.addCondition("workflowId", BusinessObject.IN, workflowCondition);
					} else {
						innerCondition.setWorkflowId((Long) filter.getValue());
					}

					portfolioCondition.addAndCondition(innerCondition);
			}
		}

	}

	/**
	 * Checks manager rows only.
	 */
	@Override
	public boolean isStepOwnedBy(WorkflPortfolio portfolio, Long userId) throws SQLException, WorkflowException {
		return this.isUserPortfolioManagerOrObserver(portfolio, userId, true, false);
	}

	/**
	 * Checks observer rows only.
	 */
	@Override
	public boolean canUserAct(WorkflPortfolio portfolio, Long userId) throws SQLException, WorkflowException {
		return this.isUserPortfolioManagerOrObserver(portfolio, userId, false, true);
	}

	/**
	 * Validation only, with no writes. Every step must have at least one signer (404) and at least
	 * one document visible to it (409). When a step has a signer of type 3, no document whose
	 * pattern is not both externally visible and externally signable may carry a signature
	 * annotation in that step (409). Patterns are fetched once per pattern ID for this call.
	 */
	@Override
	public void updateStepsAndDocuments(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents)
			throws SQLException, ApiException, WorkflowException {
		WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
		Map<Long, WorkflDocPattern> docPatternCache = new HashMap<>();
		SignerDao signerDao = new SignerDao(this.appContext, this.userSession);
		WorkflDocPatternDao patternDao = new WorkflDocPatternDao(this.appContext, this.userSession);
		DocSigAnnotDao annotDao = new DocSigAnnotDao(this.appContext, this.userSession);
		Iterator stepIterator = steps.iterator();

		while (true) {
			while (true) {
				while (stepIterator.hasNext()) {
					WorkflPfStep step = (WorkflPfStep) stepIterator.next();
					List<WflPfStepSigner> signers = signerDao.findByStepAndPortfolio(step.getId(), portfolioId, this.connection);
					if (signers.isEmpty()) {
						throw new ApiException(
								"Found no portfolio tep signer in database for workflow portfolio step with ID '"
										+ step.getId() + "'.",
								404);
					}

					// isSignableOnly false and isSignerVisibleOnly true, so a step passes if any
					// document is visible to its signers.
					List<WorkflDocument> docsInPortfolioStep = DocumentAttachments.resolve(documents,
							portfolio, step.getId(), false, true, this.appContext, this.connection);
					if (CollectionUtils.isNullOrEmpty(docsInPortfolioStep)) {
						throw new ApiException("Cannot start workflow portfolio. In workflow portfolio step with ID '"
								+ step.getId() + "' with signer '" + SignerDao.signerNames(signers)
								+ "' no document is visible or signable.", 409);
					}

					// Signer type 3 is an external signer
					if (signers.stream().anyMatch((s) -> s.getSignerType().intValue() == 3)
							&& !CollectionUtils.isNullOrEmpty(documents)) {
						Iterator documentIterator = documents.iterator();

						while (documentIterator.hasNext()) {
							WorkflDocument document = (WorkflDocument) documentIterator.next();
							if (document.getPatternId() != null) {
								WorkflDocPattern docPattern = docPatternCache
										.get(document.getPatternId());
								if (docPattern == null) {
									docPattern = patternDao.findPattern(document.getPatternId(), this.connection);
									// The cache is keyed by the pattern's own ID, which the next
									// lookup uses through the document's pattern ID.
									docPatternCache.put(docPattern.getId(), docPattern);
								}

								if (!docPattern.isExternalVisible() || !docPattern.isExternalSignable()) {
									WflPfDocSigAnnot annotationQbe = new WflPfDocSigAnnot();
									annotationQbe.setStepId(step.getId());
									annotationQbe.setDocumentId(document.getId());
									long annotAmount = annotDao.countAnnotations(annotationQbe, this.connection);
									if (annotAmount > 0L) {
										throw new ApiException(
												"Cannot start workflow. Document '" + document.getFileName()
														+ "' is restricted by document pattern. But a signature position was set for an external signer '"
														+ SignerDao.signerNames(signers) + "'.",
												409);
									}
								}
							}
						}
					}
				}

				return;
			}
		}
	}

	/**
	 * Runs only when the forbid-same-signer config is on. Steps are walked in list order, and the
	 * first step is remembered per user ID and per external signer name. When the same signer
	 * appears in a later step with the same action ID and remapDocuments returns any document, the
	 * call fails with 400. For example, user 42 in steps A and B, both with action X and sharing a
	 * document, is rejected.
	 */
	@Override
	public void updateStepsAndDocumentsFor(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents,
			Long orgId) throws SQLException, ApiException, WorkflowException {
		WorkflowConf workflowConf = this.workflowConfigs.getConfig(orgId);
		if (!WorkflowConfigLoader.isForbidSameSigner(workflowConf)) {
			return;
		}
		WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
		Map<Long, WorkflPfStep> userCache = new HashMap<>();
		Map<String, WorkflPfStep> externalCache = new HashMap<>();
		// This DAO is created with a null session, unlike the other DAOs in this class.
		StepActionDao stepActionDao = new StepActionDao(this.appContext, null);
		Iterator stepIterator = steps.iterator();

		while (true) {
			WorkflPfStep cachedStep;
			Long cachedStepId;
			while (stepIterator.hasNext()) {
				WorkflPfStep step = (WorkflPfStep) stepIterator.next();
				Long step1Action = stepActionDao.findActionId(step.getTemplateStepId(), this.connection);
				// Only steps whose action the config restricts are checked. Signers in other steps
				// are neither compared nor remembered.
				if (WorkflowConfigLoader.isForbidSameSigner(workflowConf, step1Action.intValue())) {
					Iterator signerIterator = this.stepResolver.getStepSignersByIds(step.getId(), portfolioId)
							.iterator();

					while (signerIterator.hasNext()) {
						WflPfStepSigner signer = (WflPfStepSigner) signerIterator.next();
						SignerMailPolicy signMailPolicy = new SignerMailPolicy(signer.getSignerType().intValue());
						cachedStep = null;
						if (signer.getUserIdId() != null) {
							if (userCache.get(signer.getUserIdId()) != null) {
								cachedStep = userCache.get(signer.getUserIdId());
								cachedStepId = cachedStep.getId();
								// A group signature met again in the step it was first seen in is
								// skipped and not compared with itself.
								if (BooleanUtil.isTrue(signer.isGroupSignature())
										&& BooleanUtil.equal(cachedStepId, step.getId())) {
									continue;
								}
							} else {
								userCache.put(signer.getUserIdId(), step);
							}
						} else if (signMailPolicy.isExternalSigner()) {
							if (externalCache.get(signer.getName()) != null) {
								cachedStep = externalCache.get(signer.getName());
								cachedStepId = cachedStep.getId();
								if (BooleanUtil.isTrue(signer.isGroupSignature())
										&& BooleanUtil.equal(cachedStepId, step.getId())) {
									continue;
								}
							} else {
								externalCache.put(signer.getName(), step);
							}
						}

						if (cachedStep != null) {
							Long step2Action = stepActionDao.findActionId(cachedStep.getTemplateStepId(),
									this.connection);
							// A signer seen again with a different action is allowed, and only
							// equal action IDs lead to the document check.
							if (step1Action.equals(step2Action)) {
								List<WorkflDocument> sigDocuments = this.stepResolver.remapDocuments(portfolio,
										documents, step, cachedStep);
								if (CollectionUtils.isNotEmpty(sigDocuments)) {
									throw new ApiException(
											"The " + (signMailPolicy.isExternalSigner() ? "external signer" : "user")
													+ " '" + signer.getName() + "' for action '"
													+ ActionCodeResolver.actionName(step1Action.intValue())
													+ "' was assigned as a signer for '"
													+ ActionCodeResolver.actionName(step2Action.intValue())
													+ "' in another step. This is not allowed according the workflow config.",
											400);
								}
							}
						}
					}
				}
			}
			return;
		}
	}

	/**
	 * Loads the portfolio's documents and steps and confirms that stepId belongs to the portfolio
	 * (500 otherwise). It then runs the same-signer check over all steps of the portfolio, not
	 * only the given one.
	 */
	@Override
	public void updateStepSigner(Long portfolioId, Long stepId, Long orgId)
			throws SQLException, ApiException, WorkflowException {
		WorkflowConf workflowConf = this.workflowConfigs.getConfig(orgId);
		if (!WorkflowConfigLoader.isForbidSameSigner(workflowConf)) {
			return;
		}
		DocumentDao documentDao = new DocumentDao(this.appContext, this.userSession);
		List<WorkflDocument> documents = documentDao.findDocuments(portfolioId, Collections.emptyList(), this.connection);
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(this.appContext, this.userSession);
		List<WorkflPfStep> updatedSteps = workflPfStepDao.findByPortfolio(portfolioId, this.connection);
		if (updatedSteps.isEmpty()) {
			throw new ApiException("Cannot check portfolio step list for same signer. The portfolio with ID '"
					+ portfolioId + "' does not have any workflow portfolio steps.", 500);
		} else if (updatedSteps.stream().noneMatch((step) -> step.getId().equals(stepId))) {
			throw new ApiException(
					"Cannot check portfolio step list for same signer. The portfolio step with ID '" + stepId
							+ "' does not belong to the portfolio with ID '" + portfolioId + "'.",
					500);
		} else {
			this.updateStepsAndDocumentsFor(portfolioId, updatedSteps, documents, orgId);
		}
	}

	/**
	 * Removes, in place, portfolios whose current step has a restricted action when the user also
	 * signs another step of the same action in that portfolio and remapDocuments returns documents
	 * for the pair. Portfolios without a current step are kept. Any exception, including
	 * ApiException, is rethrown wrapped by WorkflowListBase.wrapException.
	 */
	private final void filterPortfoliosFromPendingView(List<WorkflPortfolio> portfolios, Long userId, Long orgId)
			throws WorkflowException, ApiException {
		try {
			if (CollectionUtils.isNullOrEmpty(portfolios)) {
				return;
			}
			WorkflowConf wconf = this.workflowConfigs.getConfig(orgId);
			if (!WorkflowConfigLoader.isForbidSameSigner(wconf)) {
				return;
			}
			List<Long> portfolioIdsToRemove = new ArrayList<>();
			StepActionDao stepActionDao = new StepActionDao(this.appContext, this.userSession);
			WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(this.appContext, this.userSession);
			DocumentDao documentDao = new DocumentDao(this.appContext, this.userSession);
			Iterator portfolioIterator = portfolios.iterator();

			while (portfolioIterator.hasNext()) {
				WorkflPortfolio portfolio = (WorkflPortfolio) portfolioIterator.next();
				WorkflPfStep currentStep = this.getPortfolioStep(portfolio);
				if (currentStep == null) {
					continue;
				}
				Long currentStepActionId = stepActionDao.findActionId(currentStep.getTemplateStepId(), this.connection);
				if (WorkflowConfigLoader.isForbidSameSigner(wconf, currentStepActionId.intValue())) {
					List<WorkflPfStep> userSteps = workflPfStepDao.findStepsForUser(portfolio.getId(), userId,
							this.connection);
					if (!CollectionUtils.isNullOrEmpty(userSteps)) {
						List<WorkflPfStep> sameActionSteps = new ArrayList<>();
						Iterator stepIterator = userSteps.iterator();

						while (stepIterator.hasNext()) {
							WorkflPfStep step = (WorkflPfStep) stepIterator.next();
							// The current step itself is excluded, so only other steps with the
							// same action ID count.
							if (!Objects.equals(step.getId(), currentStep.getId())
									&& stepActionDao.findActionId(step.getTemplateStepId(), this.connection)
											.equals(currentStepActionId)) {
								sameActionSteps.add(step);
							}
						}
						if (!sameActionSteps.isEmpty()) {
							List<WorkflDocument> documents = documentDao.findDocuments(portfolio.getId(),
									Collections.emptyList(), this.connection);
							stepIterator = sameActionSteps.iterator();

							while (stepIterator.hasNext()) {
								WorkflPfStep step1 = (WorkflPfStep) stepIterator.next();
								List<WorkflDocument> docs = this.stepResolver.remapDocuments(portfolio, documents,
										currentStep, step1);
								if (!docs.isEmpty()) {
									portfolioIdsToRemove.add(portfolio.getId());
								}
							}
						}
					}
				}
			}
			// The sizes before and after removal feed the trace line. Removal runs only when some
			// ID was collected.
			int initialSize = portfolios.size();
			if (!portfolioIdsToRemove.isEmpty()) {
				portfolios.removeIf((p) -> portfolioIdsToRemove.contains(p.getId()));
			}

			int finalSize = portfolios.size();
			Log.trace(initialSize - finalSize + " portfolios filtered from pending view");
		} catch (Exception e) {
			throw WorkflowListBase.wrapException(
					"Error while filtering portfolios from pending view because forbidSameSinger workflow config is switched on",
					e);
		}
	}

	/**
	 * Resolves each portfolio's current step and assigns the pair to the session's workflow
	 * collection. Portfolios without a step are not assigned. A null or empty list returns at
	 * once.
	 */
	@Override
	public void refreshPortfolios(List<WorkflPortfolio> portfolios)
			throws SQLException, ApiException, WorkflowException {
		if (CollectionUtils.isNullOrEmpty(portfolios)) {
			return;
		}
		long start = System.currentTimeMillis();
		WorkflowCollection collection = this.orgContext.getWorkflowCollection();
		Iterator portfolioIterator = portfolios.iterator();

		while (portfolioIterator.hasNext()) {
			WorkflPortfolio portfolio = (WorkflPortfolio) portfolioIterator.next();
			WorkflPfStep portfolioStep = this.getPortfolioStep(portfolio);
			if (portfolioStep != null) {
				collection.assign(portfolio, portfolioStep, this.appContext, this.connection);
			}
		}

		Log.debug("Assigning " + CollectionUtils.sizeOf(portfolios) + " to a workflow collection took "
				+ (System.currentTimeMillis() - start) + "ms.");
	}

	/**
	 * Uses the cache; actions that must see fresh data call getPortfolioChecked with false.
	 */
	@Override
	public WorkflPortfolio getPortfolio(Long portfolioId) throws SQLException, ApiException {
		return this.getPortfolioChecked(portfolioId, true);
	}

	/**
	 * A null ID gives 400, a missing portfolio gives not found, and a portfolio of another org
	 * gives 403. Only a portfolio that passed the org check is cached, so a later cache hit
	 * returns it without checking the org again. With useCache true, a cached entry is returned
	 * without a query.
	 */
	@Override
	public WorkflPortfolio getPortfolioChecked(Long portfolioId, boolean useCache) throws SQLException, ApiException {
		if (portfolioId == null) {
			throw new ApiException("Cannot get workflow portfolio. Workflow portfolio ID is null.", 400);
		}
		if (this.portfolioCache == null) {
			this.portfolioCache = new HashMap<>();
		}

		if (useCache && this.portfolioCache.get(portfolioId) != null) {
			return this.portfolioCache.get(portfolioId);
		}

		PortfolioUtils portfolioUtils = new PortfolioUtils(this.appContext, this.userSession);
		WorkflPortfolio portfolio;

		try {
			portfolio = portfolioUtils.getPortfolio(portfolioId, this.connection);
		} catch (WorkflowException e) {
			// A WorkflowException from the lookup is turned into the same not-found error as a
			// null result, with the cause kept.
			throw WorkflowListBase.notFound("workflow portfolio", portfolioId, e);
		}

		if (portfolio == null) {
			throw WorkflowListBase.notFound("workflow portfolio", (Object) portfolioId);
		}

		if (!BooleanUtil.equal(portfolio.getOrgId(), this.orgContext.getOrgId())) {
			throw new ApiException("Cannot get portfolio with ID '" + portfolioId + ".", 403);
		}
		this.portfolioCache.put(portfolioId, portfolio);
		return portfolio;
	}

}
