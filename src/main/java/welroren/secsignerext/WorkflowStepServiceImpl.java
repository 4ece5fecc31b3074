/*
 * Resolves workflow portfolio steps and their signers for the session's user, and gathers step
 * data into name/value maps. Steps and step signers are read through per-instance caches.
 * findActiveStep takes the portfolio's current step when the workflow is ordered and checks it
 * with isStepAllowed; otherwise it searches all portfolio signers with findStepSigner and returns
 * that signer's step. Signers are matched by user ID, SecSign ID name, group or directory
 * membership, or, in an external session, by the session's email address. getStepRights gathers
 * actions, processing user, auth and approval methods, signature positions, signers, form,
 * document checks and messages into one map, with a flag for each part.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.secsignersigg.CollectionUtils;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

@ServiceComponent
public class WorkflowStepServiceImpl implements WorkflowStepManager {

    @Injectable
    private RequestContext  dataAccess;

    @Injectable
    private Connection connection;

    @Injectable
    private UserSession currentUser;

    @Injectable
    private SecSignIdProvider secSignIdService;

    @Injectable
    private IdProfileProvider profileService;

    @Injectable
    private ServiceFactory session;

    @Injectable
    private GroupIdProvider groupMemberService;

    @Injectable
    private WorkflowPortfolioService portfolioService;

    @Injectable
    private UserIdService userIdService;

    @Injectable
    private UserGroupService userGroupService;

    /**
     * Holds steps by ID for the life of this instance. It is created on first use and never
     * cleared here, so a step read once stays as it was.
     */
    protected Map<Long, WorkflPfStep> stepCache;

    /**
     * Holds signer lists per (step ID, portfolio ID) pair, filled only by getStepSignersByIds.
     */
    protected Map<LongPair<Long, Long>, List<WflPfStepSigner>> signerCache;

    /**
     * Reads through the step cache by default.
     */
    @Override
    public WorkflPfStep getPfStepById(final Long pfStepId) throws SQLException, ApiException {
        return this.getPfStepById(pfStepId, true);
    }

    @Override
    public WorkflPfStep getPfStepById(final Long pfStepId, final boolean useCache) throws SQLException, ApiException {
        // A missing ID is rejected with HTTP 400 before any cache or database access.
        if (pfStepId == null) {
            throw new ApiException("Cannot get workflow portfolio step. Workflow Step ID is null.", 400);
        }
        if (this.stepCache == null) {
            this.stepCache = new HashMap<>();
        }
        // With useCache false the cached entry is ignored, but the fresh result is still stored
        // below. A forced read therefore also refreshes the cache for later callers.
        if (useCache && this.stepCache.get(pfStepId) != null) {
            return this.stepCache.get(pfStepId);
        }
        final WorkflPfStepDao dao = new WorkflPfStepDao(this.dataAccess, this.currentUser);
        WorkflPfStep workflPfStep;
        try {
            workflPfStep = dao.findById(pfStepId, this.connection);
        } catch (final WorkflowException e) {
            // A DAO failure is reported as not-found, with the WorkflowException kept as the
            // cause.
            throw WorkflowListBase.notFound("workflow step", pfStepId, e);
        }
        if (workflPfStep == null) {
            throw WorkflowListBase.notFound("workflow step", (Object) pfStepId);
        }
        this.stepCache.put(pfStepId, workflPfStep);
        return workflPfStep;
    }
    /**
     * Decides whether the session's user may act on the given step of the given portfolio.
     * Internal users are checked through findStepSigner, with the answer cached in the session.
     * External sessions are checked against the step and portfolio IDs bound to the session.
     */
    @Override
    public boolean isStepAllowed(final WorkflPortfolio portfolio, final Long currentUserId, final WorkflPfStep step)
            throws SQLException, WorkflowException {
        // Without a portfolio or step there is nothing to check, so access is denied rather than
        // raising an error.
        if (portfolio == null || step == null) {
            return false;
        }
        // A null user ID stands for an external user. Such a user is allowed only in an
        // ExternalSessionContext whose bound step ID and portfolio ID both equal the ones given.
        if (currentUserId == null) {
            // external user
            if (!(this.session instanceof ExternalSessionContext)) {
                return false;
            }
            final ExternalSessionContext externalSession = (ExternalSessionContext) this.session;
            final Long stepId = externalSession.getStepId();
            final Long portfolioId = externalSession.getPortfolioId();
            final boolean allowedStep = step.getId().equals(stepId);
            if (!allowedStep) {
                return false;
            }
            final boolean allowedPortfolio = portfolio.getId().equals(portfolioId);
            return allowedPortfolio;
        }
        // For example, portfolio 10, user 3 and step 7 give
        // "isUserSignerInPortfolio::10::userIdId::3::workflowPortfolioStep::7".
        final String cacheKey = "isUserSignerInPortfolio::" + portfolio.getId() + "::userIdId::" + currentUserId.toString() + "::workflowPortfolioStep::" + step.getId();
        // The cache lives in the session, so both true and false answers are reused for the rest
        // of that session without querying signers again.
        if (this.session.hasCachedValue(cacheKey)) {
            return (boolean) this.session.getCachedValue(cacheKey);
        }
        final WflPfStepSigner currentPfStepSigner = this.findStepSigner(portfolio, step, currentUserId);
        final boolean allowed =  currentPfStepSigner != null;
        this.session.putCachedValue(cacheKey, allowed);
        return allowed;
    }

    /**
     * Treats a step as complete when it is the newest step of its portfolio, meaning the one with
     * the highest ID. It loads all steps of the portfolio to find that step.
     */
    @Override
    public boolean isStepComplete(final WorkflPfStep step)
            throws WorkflowException, SQLException {
        final Long portfolioId = step.getPortfolioId();
        final WorkflPfStepDao stepDao = new WorkflPfStepDao(this.dataAccess, this.currentUser);
        final List<WorkflPfStep> steps = stepDao.findByPortfolio(portfolioId, this.connection);
        WorkflPfStep latestStep = steps.get(0);
        for (final WorkflPfStep s : steps) {
            // For example, with step IDs 5, 9 and 7 the loop keeps 9, so only step 9 is reported
            // complete.
            if (s.getId().compareTo(latestStep.getId()) > 0) { // latest step has the highest ID number assigned to it
                latestStep = s;
            }
        }
        // Compares the primitive values because == on two Long objects would compare references,
        // not numbers.
        return step.getId().longValue() == latestStep.getId().longValue();
    }

    /**
     * Picks the signer entry of a step that belongs to the session's user or external email. A
     * preferred match wins at once. Otherwise the last match found is used, and useDefault decides
     * between the first signer and a 404 when nothing matches.
     */
    @Override
    public WflPfStepSigner findStepSignerOrDefault(final WorkflPortfolio portfolio, final WorkflPfStep step, boolean useDefault)
            throws ApiException, WorkflowException, SQLException {
        final SignerDao signerDao = new SignerDao(this.dataAccess, this.currentUser);
        final List<WflPfStepSigner> signer = signerDao.findByStepAndPortfolio(step.getId(), portfolio.getId(), this.connection);
        // A step with no signers at all fails with 404, even when useDefault is set.
        if (signer.isEmpty()) {
            throw new ApiException("Found no signer in database for workflow portfolio step with ID '" + step.getId()
                    + "' in portfolio with ID '" + portfolio.getId() + "'.", 404);
        }

        WflPfStepSigner found = null;
        // External sessions are matched only by email address, case-insensitively, and only
        // against signers whose policy marks them as external.
        if (ServiceFactory.isExternalSession(this.session)) {
            final String signerMailAdr = ((ExternalSessionContext) this.session).getEmail();
            for (WflPfStepSigner wflPfStepSigner : signer) {
                final SignerMailPolicy policy = new SignerMailPolicy(wflPfStepSigner.getPolicy().intValue());
                if (policy.isExternalSigner() && wflPfStepSigner.getEmail() != null) {// external signer with email address
                    if (wflPfStepSigner.getEmail().equalsIgnoreCase(signerMailAdr)) {
                        found = wflPfStepSigner;
                        // A preferred match ends the search. A non-preferred match is remembered
                        // while the loop goes on, so a later matching signer replaces it. For
                        // example, matches A, then B (preferred) return B, and matches A, then C
                        // (neither preferred) return C.
                        if (wflPfStepSigner.isPreferred()) {
                            return found;
                        }
                    } else {
                        // An external signer with a different address is only logged and does not
                        // stop the search.
                        Log.warn("Found external signer in workflow step with ID '" + step.getId()
                                + "' but it does not match the email address from external session '" + signerMailAdr + "'.");
                    }
                }
            } /* end for loop signers */
       } else {
            // Internal users are matched in this order: direct user ID, then user-group
            // membership, then directory-group membership.
            final Long currentUserId = this.session.getUserId();
       
            // The user's group IDs are loaded at most once, on the first group signer, and reused
            // for every later group signer.
            Set<Long> groupIds = null;
                // check each workflow signer
            for (final WflPfStepSigner wflPfStepSigner : signer) {
                if (wflPfStepSigner.getUserIdId() != null && wflPfStepSigner.getUserIdId().equals(currentUserId)) {
                    // accept signer whose user is the current user
                    found = wflPfStepSigner;
                    if (wflPfStepSigner.isPreferred()) {
                        return found;
                    }
                } else if (wflPfStepSigner.getUserGroupId() != null) {
                    if(groupIds == null)
                        groupIds = new UserGroupDao(this.dataAccess, this.currentUser).findGroupIds(currentUserId, this.connection);
                    if (groupIds.contains(wflPfStepSigner.getUserGroupId())) {
                        found = wflPfStepSigner;
                        if (wflPfStepSigner.isPreferred()) {
                            return found;
                        }
                    }
                } else if (wflPfStepSigner.getDirectoryGroupId() != null) {
                        // A directory search is run for every directory-group signer. It looks for
                        // the current user in the LDAP and Azure AD directories of the session's
                        // directory organisation.
                        final List<ExtUserSearch> userEntry = ExtUserSearchFactory
                            .create(this.session, this.session.getOrgId())
                            .withType(DirectoryType.LDAP, 14)
                            .withType(DirectoryType.AZUREAD)
                            .withOrgId(this.session.getDirectoryOrgId())
                            .search(currentUserId, this.connection, false);
                        // If the directory search finds no entries for the user, this signer
                        // cannot match and the loop moves to the next one.
                        if(CollectionUtils.isNullOrEmpty(userEntry))  {
                            continue;
                        }
                        final Long ldapId = wflPfStepSigner.getDirectoryGroupId();
                        // The signer matches when any entry's present user ID equals the signer's
                        // directory group ID. Entries without a user ID are filtered out first.
                        if (userEntry.stream()
                                .map(ExtUserSearch::getUserId)
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .anyMatch(ldapId::equals)) {
                            found = wflPfStepSigner;
                            if (wflPfStepSigner.isPreferred()) {
                                return found;
                            }
                        }
                    }
                }
            }
        if (found == null) {
            if(useDefault) {
                // pick some signer
                return signer.get(0);
            }
            // The error message names the user by email in an external session and by user name
            // otherwise.
            String currentUserName;
            if (this.session instanceof ExternalSessionContext) {
                currentUserName = ((ExternalSessionContext) this.session).getEmail();
            }
            else {
                currentUserName = this.userIdService.getUserName(this.session.getUserId());
            }
            throw new ApiException("Found no signer workflow step with ID '" + step.getId()
            + "' in portfolio with ID '" + portfolio.getId() + "' for user '" + currentUserName + "'. " +
            "The user is not a signer of the step in this portfolio.", 
            404);
        }
        return found;
    }
        
    /**
     * Returns the first signer entry, in DAO order, that the given user or the external session
     * may sign for, or null. Unlike findStepSignerOrDefault, a preferred flag plays no part.
     */
    @Override
    public WflPfStepSigner findStepSigner(final WorkflPortfolio portfolio, final WorkflPfStep step, final Long currentUserId)
            throws SQLException, WorkflowException {
        // An ordered workflow needs a concrete step. An unordered one can work without a step.
        if (portfolio == null || (BooleanUtil.isTrue(portfolio.isOrdered()) && step == null)) {
            return null; // need workflow portfolio data
        }
        final SignerDao signerDao = new SignerDao(this.dataAccess, this.currentUser);
        List<WflPfStepSigner> signer;
        // An unordered portfolio with no step searches the signers of every step, which is how
        // findActiveStep finds the step for an unordered workflow.
        if (BooleanUtil.isFalse(portfolio.isOrdered()) && step == null) {
            // workflow is not ordered --> access to all signers
            signer = signerDao.findByPortfolio(portfolio.getId(), this.connection);
        } else {
            signer = signerDao.findByStepAndPortfolio(step.getId(), portfolio.getId(), this.connection);
        }
        // No signers means no match, returned as null rather than an exception.
        if (signer.isEmpty()) {
            return null;
        }

        // Hash set to store step Ids of signers that have a sign position already.
        Set<Long> stepsWithPosition = new HashSet<>();

        // Variables to use for looking up the signer
        final SecSignID secSignIdSignerObj = this.secSignIdService.getSecSignIdByUserIdId(currentUserId);

        // check each workflow signer
        for (final WflPfStepSigner wflPfStepSigner : signer) {
            // Each signer's policy integer decides which matching rule applies to it.
            SignerMailPolicy signerPolicy = new SignerMailPolicy(wflPfStepSigner.getPolicy().intValue());
            if (signerPolicy.isSigningForbidden()) {
                // Signer that is not allowed to carry out signing tasks. So we can take the next one.
                continue;
            }
            // The signer's step ID is the key for the stepsWithPosition check in each accepting
            // branch below.
            final Long                 stepSignerId      = wflPfStepSigner.getPfStepId();
            // User and SecSign ID signers match either by user ID or by comparing the current
            // user's SecSign ID name, case-insensitively, with the SecSign ID stored on the
            // signer.
            if (signerPolicy.isUserSigner() || signerPolicy.isSecSignIdSigner()) {
                final Long stepSignerUserId = wflPfStepSigner.getUserIdId();
                if (stepSignerUserId != null && stepSignerUserId.equals(currentUserId)) {
                    // accept as signer if a signature position has not been set for this step 
                    // yet and CURRENT user is explicitly set as workflow signer used in this step
                    if(!stepsWithPosition.contains(stepSignerId))
                        return wflPfStepSigner;
                } else if (!StringUtil.isEmpty(wflPfStepSigner.getSecSignId())
                        && secSignIdSignerObj != null
                        && secSignIdSignerObj.getName().equalsIgnoreCase(wflPfStepSigner.getSecSignId())) {
                    // accept as signer if a signature position has not been set for this step 
                    //  yet and the current user's SecSign ID is set as signer for that step
                    if(!stepsWithPosition.contains(stepSignerId))
                        return wflPfStepSigner;
                }
            } else if (signerPolicy.isExternalSigner()) { // external user
                // External signers can match only in an external session, by case-insensitive
                // email.
                if (this.session instanceof ExternalSessionContext) {
                    final ExternalSessionContext externalSession = (ExternalSessionContext) this.session;
                    final String signerMailAdr = externalSession.getEmail();
                    if (wflPfStepSigner.getEmail() != null && wflPfStepSigner.getEmail().equalsIgnoreCase(signerMailAdr)) {
                        // accept as external signer if a signature position has not been set for 
                        // this step and requested external user is found as signer for that step
                        if(!stepsWithPosition.contains(stepSignerId))
                            return wflPfStepSigner;
                    }
                }
            } else if (signerPolicy.isGroupSigner() || signerPolicy.isDirectoryGroupSigner()) {
                // Group signers with a user group ID load that group's members for each such
                // signer and compare every member with the current user.
                if (wflPfStepSigner.getUserGroupId() != null) {
                    final UserGroupDao groupDao = new UserGroupDao(this.dataAccess, this.currentUser);
                    final Long[] signerGroupUsers = groupDao.findUserIdsByGroup(wflPfStepSigner.getUserGroupId(),
                            this.connection);
                    // A null member array leaves the signer unmatched.
                    if (signerGroupUsers != null) {
                        for (final Long grpUser : signerGroupUsers) {
                            if (grpUser.equals(currentUserId)) {
                                if(!stepsWithPosition.contains(stepSignerId))
                                    return wflPfStepSigner;
                            }
                        }
                    }
                } else if (wflPfStepSigner.getDirectoryGroupId() != null) {
                    // Directory group signers match through the group IDs resolved from the
                    // current user's SecSign ID. This branch returns without a stepsWithPosition
                    // check.
                    final Set<Long> groupIds = this.groupMemberService.getGroupIds(secSignIdSignerObj);
                    if (CollectionUtils.isNotEmpty(groupIds) && groupIds.contains(wflPfStepSigner.getDirectoryGroupId())) {
                        return wflPfStepSigner;
                    }
                }
            }
        }
        // Reached when no signer matched under any policy.
        return null;
    }

    /**
     * Get current step for portfolio.<br>
     * Check if user is workflow signer and has the rights to process the current step.
     *
     * @param pf
     *     workflow portfolio
     * @param currentUserId
     *     current user Id
     * @param throwIfInvalid
     *     <code>true</code> if an exception should be thrown if no current step can be determined for the user;
     *     <code>false</code> if just an info should appear in the log file.
     * @return current processed step
     * @throws SQLException
     *     SQL Exception
     * @throws WorkflowException
     *     Workflow error
     * @throws ApiException
     *     API Exception
     */
    @Override
    public WorkflPfStep findActiveStep(final WorkflPortfolio pf, final Long currentUserId, final boolean throwIfInvalid)
            throws SQLException, ApiException, WorkflowException {
        // A finished or canceled portfolio has no active step. The caller chooses between a 403
        // and a logged null.
        if (PortfolioStatusText.isFinishedOrCanceled(pf.getStatus().intValue())) {
            if (throwIfInvalid) {
                throw new ApiException(
                        "The portfolio with ID '" + pf.getId() + "' is already finished or canceled.",
                        403);
            } else {
                Log.info("The portfolio with ID '" + pf.getId()
                        + "' is already finished or canceled. No current processed workflow step.");
                return null;
            }
        }
        // A multi-use portfolio without a current step returns null whatever throwIfInvalid says.
        if (BooleanUtil.isTrue(pf.isUriMultiUse()) && pf.getWorkflowPortfolioStepId() == null) {
            // portfolio supports URI multi use and has no current processing step
            return null;
        }
        WorkflPfStep step;
        // In an ordered workflow the portfolio's current step ID decides the step, and the user
        // must be allowed on that step.
        if (pf.isOrdered()) {
            // workflow is ordered, thus step must be set in portfolio
            Log.info("Get current processed workflow step from portfolio as workflow is ordered.");
            // The cached lookup is used, so a step already read in this instance is not reloaded.
            step = getPfStepById(pf.getWorkflowPortfolioStepId());
            if (isStepAllowed(pf, currentUserId, step)) {
                return step;
            }
            if (throwIfInvalid) {
                throw new ApiException("The user is not a signer for portfolio with ID '" + pf.getId()
                        + " of the workflow with ID '" + pf.getWorkflowId() + "'  and step with ID '" + step
                        + "'.", 403);
            }
            Log.info("The user is not a signer for the portfolio with ID '" + pf.getId()
                    + " of workflow with ID '" + pf.getWorkflowId() + "' and step with ID '" + step
                    + "'.");
            return null;
        }
        // workflow is not ordered
        Log.info("Get current processed workflow step from list of workflow steps " + "useridid '"
                + currentUserId + "' is signer as workflow is not ordered.");
        // Passing a null step makes findStepSigner search the signers of every step of the
        // portfolio.
        step = null;
        final WflPfStepSigner signer = findStepSigner(pf, step, currentUserId);
        if (signer == null) {
            if (throwIfInvalid) {
                throw new ApiException("The user is not a signer for the portfolio with ID '" + pf.getId()
                        + "' of the workflow with ID '" + pf.getWorkflowId() + "'.",
                        403);
            }
            Log.info("The user is not a signer for the portfolio with ID '" + pf.getId()
                    + "' of workflow with ID '" + pf.getWorkflowId() + "'.");
            return null;
        }
        // The active step is the step of the first signer that matched the user.
        step = getPfStepById(signer.getPfStepId());
        return step;
    }

    /**
     * Determine workflow step signer information.<br/>
     * Authentication and signature approval rights are returned as a map.
     *
     * @param wflPfStep
     *     The workflow step.
     * @param pfId
     *     a portfolio Id
     * @return name/value map
     * @throws ApiException {@code <error code="500" message="Could not find useridid for workflow template
     *     <wftmtpuridid>" /> } <br>
     * @throws WorkflowException
     *     workflow error
     * @throws SQLException
     *     Database error
     */
    @Override
    public Map<String, Object> getStepSignerInfo(final WorkflPfStep wflPfStep, final Long pfId)
            throws ApiException, SQLException, WorkflowException {
        // Delegates with every part switched on.
        return this.getStepRights(wflPfStep, pfId, true, true, true, true, true);
    }

    /**
     * Determine workflow step signer information.<br/>
     * Authentication and signature approval rights are returned as a map.
     *
     * @param wflPfStep
     *     The workflow step.
     * @param pfId
     *     a portfolio Id
     * @param withSigners
     *     include step signers
     * @param withForm
     *     include form fields
     * @param withAuth
     *     include auth information
     * @param withSigPos
     *     include signature positions
     * @param withMessages
     *     include portfolio messages
     * @return name/value map
     * @throws ApiException {@code <error code="500" message="Could not find useridid for workflow template
     *     <wftmtpuridid>" /> } <br>
     * @throws WorkflowException
     *     workflow error
     * @throws SQLException
     *     Database error
     */
    @Override
    public Map<String, Object> getStepRights(final WorkflPfStep wflPfStep, final Long pfId, final boolean withSigners, final boolean withForm, final boolean withAuth, final boolean withSigPos, final boolean withMessages)
            throws ApiException, SQLException, WorkflowException {
        // The portfolio is needed for signature positions, the form and document checks. pfId is
        // used directly for signers and messages.
        final WorkflPortfolio pf = this.portfolioService.getPortfolio(pfId);
        // The step's own fields form the base map. The entries below are added to it or overwrite
        // it.
        final Map<String, Object> mStepRights = WorkflowListBase.toMap(wflPfStep);
        final StepActionDao stepActD = new StepActionDao(this.dataAccess, null);
        final List<Long> actionIds = stepActD.findActionIds(wflPfStep.getTemplateStepId(), this.connection);
        // The first action ID is stored under both keys, so the template step must have at least
        // one action.
        mStepRights.put("action", actionIds.get(0));
        mStepRights.put("wflactiontypeid", actionIds.get(0));
        // For example, action IDs [3, 7] give action 3 and actionalternatives "3, 7". With a
        // single action the key is absent.
        if (actionIds.size() > 1) {
            mStepRights.put("actionalternatives", actionIds.stream().map(Object::toString).collect(Collectors.joining(", ")));
        }
        // get current processing user
        final Long currentUserId = wflPfStep.getProcessedByUserIdId();
        if (currentUserId != null) {
            mStepRights.put("processedbyusername", this.userIdService.getUserName(currentUserId));
            // A negative user ID marks an external processor. The name from getUserName is
            // replaced by the step signer's name when the DAO finds one.
            if (currentUserId < 0) {
                // the current user is an external user
                // --> retrieve from step signer data
                final SignerDao signerDao = new SignerDao(this.dataAccess, this.currentUser);
                final WflPfStepSigner foundSigner = signerDao.findUserSigner(wflPfStep.getId(), pfId, this.connection);
                if (foundSigner != null) {
                    mStepRights.put("processedbyusername", foundSigner.getName());
                }
            }
        } else {
            mStepRights.put("processedbyusername", null);
        }
        if (withAuth) {
            final List<Long> authIds = stepActD.findAuthIds(wflPfStep.getTemplateStepId(), this.connection);
            if (authIds.size() == 1 && authIds.get(0).intValue() == 1) {
                // no additional authentication required
                mStepRights.put("auth", null);
            } else {
                // The first auth ID fills accesstype and method. With more than one ID, the names
                // of all IDs, the first included, go into methodaccessalternatives.
                final Map<String, Object> mAuthEntry = new HashMap<>();
                mAuthEntry.put("deprecated", Boolean.TRUE);
                mAuthEntry.put("accesstype", authIds.get(0));
                mAuthEntry.put("access", Boolean.TRUE);
                mAuthEntry.put("method", AuthMethodText.getName(authIds.get(0).intValue()));
                if (authIds.size() > 1) {
                    mAuthEntry.put("methodaccessalternatives",
                            authIds.stream().map(id -> AuthMethodText.getName(id.intValue())).collect(Collectors.toList()));
                }
                mStepRights.put("auth", mAuthEntry);
            }
            // Signature approval is built the same way. A single ID of 1 means no approval is
            // needed, and then sigapproval is null.
            final List<Long> confirmIds = stepActD.findSigApprovalIds(wflPfStep.getTemplateStepId(), this.connection);
            if (confirmIds.size() == 1 && confirmIds.get(0).intValue() == 1) {
                mStepRights.put("sigapproval", null);
            } else {
                final Map<String, Object> mConfirmEntry = new HashMap<>();
                mConfirmEntry.put("deprecated", Boolean.TRUE);
                mConfirmEntry.put("accesstype", confirmIds.get(0));
                mConfirmEntry.put("method", AuthMethodText.getName(confirmIds.get(0).intValue()));
                mConfirmEntry.put("methodconfirm", AuthMethodText.getName(confirmIds.get(0).intValue()));
                mConfirmEntry.put("confirm", Boolean.TRUE);
                if (confirmIds.size() > 1) {
                    mConfirmEntry.put("methodconfirmalternatives",
                            confirmIds.stream().map(id -> AuthMethodText.getName(id.intValue())).collect(Collectors.toList()));
                }
                mStepRights.put("sigapproval", mConfirmEntry);
            }
            // When only approval exists, auth refers to the same map object as sigapproval, so a
            // later change through one key shows through the other. When both exist, the auth map
            // gets confirm set to true.
            if (mStepRights.get("auth") == null && mStepRights.get("sigapproval") != null) {
                mStepRights.put("auth", mStepRights.get("sigapproval"));
            } else if (mStepRights.get("auth") != null && mStepRights.get("sigapproval") != null) {
                ContextMapUtil.getSubMap(mStepRights, new String[] {"auth"}).put("confirm", Boolean.TRUE);
            }
        }
        if (withSigPos) {
            final List<Map<String, Object>> signatures = new ArrayList<>();
            // Positions of all pages are flattened into one list, in the order the pages first
            // appeared.
            final Map<Long, List<WflPfDocSigAnnot>> mDocSigAnnot = this.getDocSigAnnotations(pf, wflPfStep);
            if (mDocSigAnnot != null) {
                for (final Map.Entry<Long, List<WflPfDocSigAnnot>> entry : mDocSigAnnot.entrySet()) {
                    for (final WflPfDocSigAnnot pos : entry.getValue()) {
                        signatures.add(WorkflowListBase.toMap(pos));
                    }
                }
            }
            // An empty result is stored as null rather than an empty list.
            if (CollectionUtils.isNullOrEmpty(signatures)) {
                mStepRights.put("sigpos", null);
            } else {
                mStepRights.put("sigpos", signatures);
            }
        }
        if (withSigners) {
            // getSignerMaps returns null when the step has no signers, so signers can be null.
            final List<Map<String, Object>> signers = this.getSignerMaps(wflPfStep, pfId);
            mStepRights.put("signers", signers);
        }
        if (withForm) {
            final FormDao formDao = new FormDao(this.dataAccess, this.currentUser);
            Map<String, Object> form = formDao.findForm(pf.getId(), wflPfStep.getId(), this.connection);
            mStepRights.put("form", form);
            final List<Map<String, Long>> documents = new ArrayList<>();
            final WorkflPfDocCheck search = new WorkflPfDocCheck();
            search.setStepId(wflPfStep.getId());
            search.setPortfolioId(pf.getId());
            final WorkflPfDocCheckDao dao = new WorkflPfDocCheckDao(this.dataAccess, this.currentUser);
            final List<WorkflPfDocCheck> checks = dao.findDocChecks(search, this.connection);
            // Each document check becomes a one-entry map of the form {"documentid": id}.
            for (final WorkflPfDocCheck workflPfStepDocCheck : checks) {
                documents.add(Collections.singletonMap("documentid", workflPfStepDocCheck.getDocumentId()));
            }
            mStepRights.put("checkdocuments", documents);
        }
        if (withMessages) {
            final WorkflPfMessageDao dao = new WorkflPfMessageDao(this.dataAccess, this.currentUser);
            final List<WorkflPfMessage> messages = dao.findMessages(pfId, wflPfStep.getId(), this.connection);

            // With no messages the workflpfmessages key is left out entirely, not set to null.
            if (!messages.isEmpty()) {
                final List<Map<String, Object>> messageMaps = new ArrayList<>();
                for (final WorkflPfMessage workflPfMessage : messages) {
                    final Map<String, Object> m = WorkflowListBase.toMap(workflPfMessage,
                            this.dataAccess, this.connection);
                    messageMaps.add(m);
                }
                mStepRights.put("workflpfmessages", messageMaps);
            }
        }
        return mStepRights;
    }

    /**
     * Turns each step signer into a map with a display name, and for user signers also title,
     * first name and last name from the identity profile. Returns null when the step has no
     * signers.
     */
    @Override
    public List<Map<String, Object>> getSignerMaps(final WorkflPfStep step, final Long portfolioId)
            throws ApiException, SQLException, WorkflowException {
        final List<WflPfStepSigner> signers = this.getStepSigners(step, portfolioId);
        if (signers.isEmpty()) {
            return null;
        }
        final List<Map<String, Object>> ret = new ArrayList<>(signers.size());
        for (final WflPfStepSigner signer : signers) {
            String secret = null;
            // Only policies that require a secret get one. For every other signer,
            // extsignersecretwithprefix is null.
            if (SignerMailPolicy.requiresSecret(signer)) {
                secret = ExternalSessionContext.buildSecret(signer, this.dataAccess,
                        this.connection);
            }
            final Map<String, Object> signerMap = WorkflowListBase.toMap(signer);
            signerMap.put("extsignersecretwithprefix", secret);
            String signerName = null;
            // The name comes from the SecSign ID for a user signer, from the group for a group
            // signer, and from the signer record otherwise.
            if(signer.getUserIdId() != null) {
                final SecSignID signerKey = this.secSignIdService.getSecSignIdByUserIdId(signer.getUserIdId());
                // A user signer without a SecSign ID fails the whole call with 500 instead of
                // being skipped.
                if (signerKey == null) {
                    throw new ApiException(
                            "Could not find workflow step signer for useridid '"
                                    + signer.getUserIdId() + "' for workflow template '"
                                    + step.getWorkflowTemplateId() + "'",
                            500);
                }
                signerName = signerKey.getName();
                // The profile is looked up by the SecSign ID name.
                final IdProfile profile = this.profileService.getProfileByUserName(signerKey.getName(), true);
                signerMap.put("title", profile.getTitle());
                signerMap.put("firstname", profile.getFirstName());
                signerMap.put("lastname", profile.getLastName());
            } else if(signer.getUserGroupId() != null) {
                // Group
                final UserGroup signerGroup = this.userGroupService.getUserGroup(signer.getUserGroupId());
                if(signerGroup == null) {
                    throw new ApiException(
                            "Could not find workflow step signer group for group id '"
                                    + signer.getUserGroupId() + "' for workflow template '"
                                    + step.getWorkflowTemplateId() + "'",
                            500);
                }
                else {
                    signerName = signerGroup.getName();
                }
            }
            else {
                signerName = signer.getName();
            }
            signerMap.put("name", signerName);
            ret.add(signerMap);
        }
        return ret;
    }

    @Override
    public List<WflPfStepSigner> getStepSigners(final WorkflPfStep step, final Long portfolioId) 
        throws WorkflowException, SQLException {
        final SignerDao signerDao = new SignerDao(this.dataAccess, this.currentUser);
        // Reads the signers from the database on every call. getStepSignersByIds is the cached
        // alternative.
        return signerDao.findByStepAndPortfolio(step.getId(), portfolioId, this.connection);
    }

    /**
     * Retrieve a map of signature annotations per page for a specific workflow portfolio step and a specific workflow
     * portfolio.<br/>
     * The map key is page number of a document and the value is a List of signature annotations for the given page.
     *
     * @param portfolio
     *     workflow portfolio (required)
     * @param portfolioStep
     *     workflow portfolio step (required)
     * @return Map of signature annotations per page for a specific workflow portfolio step and a specific workflow
     *     portfolio
     * @throws SQLException
     *     Database error
     */
    @Override
    public Map<Long, List<WflPfDocSigAnnot>> getDocSigAnnotations(final WorkflPortfolio portfolio,
            final WorkflPfStep portfolioStep) throws SQLException {
        // Both arguments are required, and a null one fails with NullPointerException before any
        // query.
        Objects.requireNonNull(portfolio, "Cannot get signature annotations for portfolio and portfolio step."
                + " Workflow portfolio is null.");
        Objects.requireNonNull(portfolioStep, "Cannot get signature annotations for portfolio and portfolio step."
                + " Workflow portfolio step is null.");
        final DocSigAnnotDao dao = new DocSigAnnotDao(this.dataAccess, this.currentUser);
        // Get the signature annotations for the portfolio
        final LinkedHashMap<Long, List<WflPfDocSigAnnot>> pageAnnotations = new LinkedHashMap<>();
        final List<WflPfDocSigAnnot> wflPfDocSigAnnots = dao.findAnnotations(portfolio.getId(),
                portfolioStep.getId(), this.connection);
        // Annotations are grouped into the insertion-ordered map, so pages keep the order of their
        // first annotation.
        this.addAnnotationsByPage(wflPfDocSigAnnots, pageAnnotations);
        // pageAnnotations.size() counts pages that have at least one positioned annotation.
        Log.info("Found " + pageAnnotations.size()
                + " signature annotation positions for portfolio with ID '" + portfolio.getId()
                + "' and workflow portfolio step with ID '" + portfolioStep.getId() + "'.");
        return pageAnnotations;
    }

    /**
     * Add signature annotations (as a list) to the given pages map.<br/>
     * The map holds a list of annotations by page number.
     *
     * @param annotations
     *     list of signature annotations
     * @param pageAnnotations
     *     a page - annotation list map
     */
    public void addAnnotationsByPage( final List<WflPfDocSigAnnot> annotations, 
        final Map<Long, List<WflPfDocSigAnnot>> pageAnnotations) {
        // Does nothing for a null or empty list or a null map. Existing lists in the map are
        // appended to, not replaced.
        if(CollectionUtils.isNullOrEmpty(annotations) || pageAnnotations == null)
            return;
        for (final WflPfDocSigAnnot annotation : annotations) {
            // Annotations without a position are skipped and never create a page entry.
            if (annotation.getPosition() == null) continue;
            // For example, positioned annotations a, b and c on pages 2, 1 and 2 give {2: [a, c],
            // 1: [b]}.
            pageAnnotations.computeIfAbsent(annotation.getPageNumber(), k -> new ArrayList<>()).add(annotation);
        }
    }

    @Override
    public WorkflPfDocAccess getDocAccess(final Long documentId, final WorkflPfStep step)
            throws ApiException, SQLException {
        // Both inputs are required and rejected with 400.
        if (documentId == null) {
            throw new ApiException("Cannot get workflow document access entry. "
                    + "The workflow document id is null.", 400);
        }
        if (step == null) {
            throw new ApiException("Cannot get workflow document access entry for workflow step. "
                    + "Workflow step id is null.", 400);
        }
        final WorkflPfDocAccessDao workflPfDocAccessDao = new WorkflPfDocAccessDao(this.dataAccess,
                this.currentUser);
        final WorkflPfDocAccess searchCriterias = new WorkflPfDocAccess();
        searchCriterias.setDocumentId(documentId);
        searchCriterias.setStepId(step.getId());
        final List<WorkflPfDocAccess> accessEntries = workflPfDocAccessDao.findDocAccess(searchCriterias,
                this.connection);
        // No access entry is a normal outcome, returned as null.
        if (accessEntries.isEmpty()) {
            return null;
        }
        // More than one entry for a document and step breaks the one-entry rule and is reported as
        // a server error.
        if (accessEntries.size() != 1) {
            throw new ApiException("Found " + accessEntries.size() + " workflow doc access entries for ID. "
                    + "Must be exactly 1! " + "(workflowStepId=" + step.getId()
                    + ", workflDocumentId=" + documentId + ")",
                    500);
        }
        return accessEntries.get(0);
    }

    @Override
    public List<WflPfStepSigner> getStepSignersByIds(final Long stepId, final Long portfolioId)
            throws WorkflowException, SQLException {
        // The portfolio ID is checked before the step ID, so when both are null the message names
        // the portfolio.
        Objects.requireNonNull(portfolioId, "Cannot get workflow portfolio step signer. "
                + "Workflow portfolio id is null.");
            Objects.requireNonNull(stepId, "Cannot get workflow portfolio step signer. "
                    + "Workflow portfolio step id is null.");
            if (this.signerCache == null) {
                this.signerCache = new HashMap<>();
            }
            // The (step ID, portfolio ID) pair is the cache key.
            final LongPair<Long, Long> stepPfIds = LongPair.of(stepId, portfolioId);
            List<WflPfStepSigner> signers = this.signerCache.get(stepPfIds);
            // Only a missing entry triggers a query. An empty signer list is cached like any other
            // result.
            if (signers == null) {
                final SignerDao dao = new SignerDao(this.dataAccess, this.currentUser);
                signers = dao.findByStepAndPortfolio(stepId, portfolioId, this.connection);
                // The same list instance is handed to every later caller for this key.
                this.signerCache.put(stepPfIds, signers);
            }
            return signers;
    }

    /**
     * Keeps those documents resolved for prevWflStep whose document IDs also occur among the
     * documents resolved for currentWflStep. Both resolutions use the same portfolio documents and
     * flags, and the result keeps the order of the prevWflStep resolution.
     */
    @Override
    public List<WorkflDocument> remapDocuments(final WorkflPortfolio portfolio, final List<WorkflDocument> pfDocs,
        final WorkflPfStep currentWflStep, final WorkflPfStep prevWflStep) throws SQLException, WorkflowException {

        // This list is resolved with the current step's ID and serves only as the set of allowed
        // document IDs.
        final List<WorkflDocument> prevPfDocs = DocumentAttachments.resolve(pfDocs, portfolio, currentWflStep.getId(), false, true, this.dataAccess, this.connection);
        final List<WorkflDocument> currentPfDocs = DocumentAttachments.resolve(pfDocs, portfolio, prevWflStep.getId(), false, true, this.dataAccess, this.connection);
        // For example, IDs [1, 2, 3] from prevWflStep and [2, 3, 4] from currentWflStep give
        // documents 2 and 3.
        final List<WorkflDocument> result = currentPfDocs.stream()
                .filter(doc -> prevPfDocs.stream()
                        .anyMatch(prevDoc -> prevDoc.getDocId().equals(doc.getDocId())
                        ))
                .collect(Collectors.toList());
        return result;
    }
}
