/*
 * Builds and stores one audit trail for a portfolio action. It first works out who is acting from
 * the signing session: an external signer's email and mobile number, or an internal user's profile
 * or user name. Depending on the subtype of the supplied details, it can write archived step and
 * signer snapshot rows and link their IDs into a WorkflowHistory entry. It then fills in
 * portfolio, signer and neighbouring-step data, inserts that entry, and adds a notes row. For
 * actions whose id passes PortfolioStatusText.hasDocumentHistory, it also adds one document row
 * per document, with hashes and signature data. Every insert goes through the one injected
 * connection, and the later rows rely on the id the history insert gives hist.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfSgnrChange;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WrflPfStepChange;

/**
 * Records workflow history entries for portfolio actions.
 * 
 * This implementation collects workflow, step, signer, notes and document
 * change history (including hashes, technical details like signer and
 * certificate data) and persists them via DAO classes.
 */
@ServiceComponent
public class WorkflowHistoryWriter implements WorkflowHistoryService {

    /**
     * Supplies the step manager, hash service and document type filter, and is handed to every DAO
     * this class builds.
     */
    @Injectable
    private RequestContext appContext;

    /**
     * Shared by every DAO call in this class, so all rows written for one action go through the
     * same connection.
     */
    @Injectable
    private Connection connection;

    /**
     * Passed to most DAO constructors here; some StepActionDao instances are built with null in
     * its place.
     */
    @Injectable
    private UserSession currentUser;

    /**
     * Read only for the client address that ends up in the history's IP column.
     */
    @Injectable
    private RequestContext requestContext;

    /**
     * Maps an internal user id to a SecSignID; a hit switches identity data to the profile lookup.
     */
    @Injectable
    private SecSignIdProvider secSignIdService;

    /**
     * Resolves the profile that supplies name, email and mobile number for internal users with a
     * SecSignID.
     */
    @Injectable
    private IdProfileProvider profileService;

    /**
     * Central session source: session id, user id, SecSignIDUse, and next/previous signer ids and
     * info.
     */
    @Injectable
    private ServiceFactory signingSession;

    /** Lookup for resolving user names from user IDs. */
    @Injectable
    private UserIdService signerLookup;

    /** Getter names handed to the field copy of workflow step data into change entries. */
    private static final String[] stepCopyGetters = {"getProcessed", "getProcessedBy", "getModifiedBy",
            "getWorkflowStepSigner", "isWorkflowStep", "getWorkflowStep", "getPrevStep", "getNextStep",
            "getWorkflStepAccess", "getWorkflSigApproval", "getWorkflPfSigApprov", "getDefaultWorkflPfStep",
            "getUploadNote", "getChildrenAsList"};

    /** Getter names handed to the field copy of signer data into change entries. */
    private static final String[] signerCopyGetters = {"getWflPfStepSignerRef", "getWorkflowStepId",
            "getExtSignerSecret", "getSignerId", "getInformSignerToSign", "getInformSignerAtEnd"};
    
    /**
     * Records a workflow history entry with basic action details.
     *
     * @param portfolio the affected workflow portfolio
     * @param step the current workflow step (may be null)
     * @param action the portfolio action being performed
     * @return the created workflow history entry
     * @throws WorkflowException if a workflow-specific error occurs
     * @throws SQLException if a database error occurs
     * @throws ApiException if an API error occurs
     */
    @Override
    public WorkflowHistory recordHistory(WorkflPortfolio portfolio, WorkflPfStep step,
                                         PortfolioAction action)
            throws WorkflowException, SQLException, ApiException {
        // Passes null details, so no step or signer snapshot rows are written, and a null status
        // code, so the status falls back to the related step id.
        return recordHistoryWithDetails(portfolio, step, null, action, null);
    }


    /**
     * Records a workflow history entry with action details and a status code.
     *
     * @param portfolio the affected workflow portfolio
     * @param step the current workflow step (may be null)
     * @param action the portfolio action being performed
     * @param statusCode an optional status code
     * @return the created workflow history entry
     * @throws WorkflowException if a workflow-specific error occurs
     * @throws SQLException if a database error occurs
     * @throws ApiException if an API error occurs
     */
    @Override
    public WorkflowHistory recordHistoryWithCode(WorkflPortfolio portfolio, WorkflPfStep step,
                                                 PortfolioAction action, Integer statusCode)
            throws WorkflowException, SQLException, ApiException {
        // Same as recordHistory, except that a non-null statusCode replaces the related step id in
        // the history's status code.
        return recordHistoryWithDetails(portfolio, step, null, action, statusCode);
    }

    /**
     * Records a workflow history entry for a state transition.
     * <p>
     * This is the main implementation that:
     * <ul>
     *   <li>collects details about the actor (user, IP, session)</li>
     *   <li>duplicates workflow step and signer data for history</li>
     *   <li>stores old and new step references depending on the supplied details</li>
     * </ul>
     *
     * @param portfolio the affected workflow portfolio
     * @param step the current workflow step
     * @param details optional details object describing linked changes
     * @param action the performed action (must also be examined for document lists)
     * @param statusCode optional status code
     * @return the created workflow history entry
     */
    @Override
    public WorkflowHistory recordHistoryWithDetails(WorkflPortfolio portfolio, WorkflPfStep step,
                                                    HistoryDetails details, PortfolioAction action, Integer statusCode)
            throws WorkflowException, SQLException, ApiException {
        // sessionKey and sessionId both come from getSessionId and are stored in two separate
        // history columns.
        String sessionKey = this.signingSession.getSessionId();
        InetAddress clientAddress = this.requestContext.getClientAddress();
        // Without a client address the IP column is simply left null.
        String ipAddress = (clientAddress == null) ? null : clientAddress.getHostAddress();
        String sessionId = this.signingSession.getSessionId();
        String userName = null;
        String firstName = null;
        String lastName = null;
        String signerEmail = null;
        String signerPhone = null;
        // One timestamp shared by every change row written in this call, so snapshots from one
        // action carry an identical change date.
        Date createDate = new Date();
        SecSignIDUse secSignIDUse = null;
        Long userId = null;
        // External sessions take email and mobile number from the session itself, reuse the email
        // as user name, and record no SecSignIDUse.
        if (ServiceFactory.isExternalSession(this.signingSession)) {
            ExternalSessionContext extSession = (ExternalSessionContext) this.signingSession;
            signerEmail = extSession.getEmail();
            signerPhone = extSession.getMobileNumber();
            userName = signerEmail;
            userId = this.signingSession.getUserId();
        } else {
            userId = this.signingSession.getUserId();
            // For internal users a SecSignID hit fills email, phone and first/last name but leaves
            // userName null; without one only userName is filled, from signerLookup.
            SecSignID secSignID = this.secSignIdService.getSecSignIdByUserIdId(userId);
            if (secSignID != null) {
                IdProfile profile = this.profileService.getProfileByUserName(secSignID.getName(), true);
                signerEmail = profile.getEmailAddress();
                signerPhone = profile.getMobilPhoneNr();
                firstName = profile.getFirstName();
                lastName = profile.getLastName();
            } else {
                userName = this.signerLookup.getUserName(userId);
            }
            // Only internal sessions contribute a SecSignIDUse, whose id and use date are copied
            // into the history further down.
            secSignIDUse = this.signingSession.getSecSignIdUse();
        }
        int actionId = action.getActionId();
        String comment = action.getComment();
        WorkflowHistory hist = new WorkflowHistory();
        if (details != null) {
            // These three detail types all produce a linked pair of step snapshots, old then new,
            // and differ only in where the reference ids go.
            if (details instanceof StepPairChange || details instanceof StepRefChange || details instanceof StepRefChangeAlt) {
                Long stepRef = null;
                WorkflPfStep oldStep;
                WorkflPfStep newStep;
                // Only StepPairChange gives distinct old and new steps; the two ref-change types
                // snapshot the same step twice and differ just in the stored reference id.
                if (details instanceof StepPairChange) {
                    StepPairChange data = (StepPairChange) details;
                    oldStep = data.getFirst();
                    newStep = data.getSecond();
                } else {
                    oldStep = step;
                    newStep = step;
                }
                StepChangeDao stepChangeDao = new StepChangeDao(this.appContext, this.currentUser);
                WrflPfStepChange oldChg = new WrflPfStepChange();
                IdProfileMerger.copyFields(oldStep, oldChg, stepCopyGetters);
                StepActionDao stepActionDao = new StepActionDao(this.appContext, this.currentUser);
                // The related step id is resolved from the snapshot step's action id through
                // StepActionDao, using the shared connection.
                oldChg.setRelatedStepId(stepActionDao.findRelatedStepId(oldStep.getActionId(), this.connection));
                // StepRefChange fills stepRefId and StepRefChangeAlt fills altStepRefId; a null id
                // leaves the field unset, and StepPairChange sets neither.
                if (details instanceof StepRefChange) {
                    stepRef = ((StepRefChange) details).getOldStepId();
                    if (stepRef != null)
                        oldChg.setStepRefId(stepRef);
                } else if (details instanceof StepRefChangeAlt) {
                    stepRef = ((StepRefChangeAlt) details).getOldStepId();
                    if (stepRef != null)
                        oldChg.setAltStepRefId(stepRef);
                }
                oldChg.setChangedBy(userId);
                oldChg.setChangeDate(createDate);
                // Both snapshots point at the step parameter rather than oldStep or newStep, so
                // step must be non-null on every details branch.
                oldChg.setWorkflPfStepId(step.getId());
                oldChg.setArchived(Boolean.TRUE);
                oldChg.setReadOnly(Boolean.TRUE);
                // Any DAO, workflow or SQL failure on this insert is rethrown as ApiException, and
                // the new snapshot is then never written.
                try {
                    stepChangeDao.insert(oldChg, this.connection);
                } catch (DatabaseException | WorkflowException | SQLException ex) {
                    throw new ApiException("Cannot insert workflow step change instance with old values", ex);
                }
                // The new-value snapshot is built the same way, from newStep, after the old row
                // exists.
                WrflPfStepChange newChg = new WrflPfStepChange();
                IdProfileMerger.copyFields(newStep, newChg, stepCopyGetters);
                newChg.setRelatedStepId(stepActionDao.findRelatedStepId(newStep.getActionId(), this.connection));
                if (details instanceof StepRefChange) {
                    stepRef = ((StepRefChange) details).getNewStepId();
                    if (stepRef != null)
                        newChg.setStepRefId(stepRef);
                } else if (details instanceof StepRefChangeAlt) {
                    stepRef = ((StepRefChangeAlt) details).getNewStepId();
                    if (stepRef != null)
                        newChg.setAltStepRefId(stepRef);
                }
                // Links the new snapshot back to the old one; this needs the id that the preceding
                // insert put on oldChg.
                newChg.setPrevChangeId(oldChg.getId());
                newChg.setChangedBy(userId);
                newChg.setChangeDate(createDate);
                newChg.setWorkflPfStepId(step.getId());
                newChg.setArchived(Boolean.TRUE);
                newChg.setReadOnly(Boolean.TRUE);
                try {
                    stepChangeDao.insert(newChg, this.connection);
                } catch (DatabaseException | WorkflowException | SQLException ex) {
                    throw new ApiException("Cannot insert workflow step change instance with new values", ex);
                }
                // The history entry keeps both snapshot ids so the before and after states can be
                // looked up from it.
                hist.setOldStepChangeId(oldChg.getId());
                hist.setNewStepChangeId(newChg.getId());
            } else if (details instanceof OldValuesStepChange) {
                OldValuesStepChange data = (OldValuesStepChange) details;
                WorkflPfStep oldStep = data.getStep();
                StepChangeDao stepChangeDao = new StepChangeDao(this.appContext, this.currentUser);
                WrflPfStepChange stChg = new WrflPfStepChange();
                IdProfileMerger.copyFields(oldStep, stChg, stepCopyGetters);
                stChg.setChangedBy(userId);
                stChg.setChangeDate(createDate);
                stChg.setWorkflPfStepId(step.getId());
                stChg.setArchived(Boolean.TRUE);
                stChg.setReadOnly(Boolean.TRUE);
                try {
                    stepChangeDao.insert(stChg, this.connection);
                } catch (DatabaseException | WorkflowException | SQLException ex) {
                    throw new ApiException("Cannot insert workflow step change instance with old values", ex);
                }
                // The signer snapshot copies the fields named in signerCopyGetters and records
                // which step signer it came from.
                WflPfStepSigner oldSigner = data.getSigner();
                SignerChangeDao signerChangeDao = new SignerChangeDao(this.appContext, this.currentUser);
                WflPfSgnrChange sigChg = new WflPfSgnrChange();
                IdProfileMerger.copyFields(oldSigner, sigChg, signerCopyGetters);
                sigChg.setArchived(Boolean.TRUE);
                sigChg.setChangedBy(userId);
                sigChg.setChangeDate(createDate);
                sigChg.setStepSignerId(oldSigner.getId());
                sigChg.setWorkflPfStepId(step.getId());
                try {
                    signerChangeDao.insert(sigChg, this.connection);
                } catch (DatabaseException | WorkflowException | SQLException ex) {
                    throw new ApiException("Cannot insert workflow step signer change instance with old values", ex);
                }
                // Only the old-side ids are filled; the new-side ids stay null for this detail
                // type.
                hist.setOldStepChangeId(stChg.getId());
                hist.setOldSignerChangeId(sigChg.getId());
            } else if (details instanceof NewValuesStepChange) {
                NewValuesStepChange data = (NewValuesStepChange) details;
                WorkflPfStep newStep = data.getStep();
                StepChangeDao stepChangeDao = new StepChangeDao(this.appContext, this.currentUser);
                WrflPfStepChange stChg = new WrflPfStepChange();
                IdProfileMerger.copyFields(newStep, stChg, stepCopyGetters);
                stChg.setChangedBy(userId);
                stChg.setChangeDate(createDate);
                stChg.setWorkflPfStepId(step.getId());
                StepActionDao oldStepAct = new StepActionDao(this.appContext, null);
                stChg.setRelatedStepId(oldStepAct.findRelatedStepId(newStep.getActionId(), this.connection));
                stChg.setArchived(Boolean.TRUE);
                stChg.setReadOnly(Boolean.TRUE);
                StepActionDao newStepAct = new StepActionDao(this.appContext, this.currentUser);
                // This value, looked up by a DAO built with currentUser, overwrites the one set
                // just above and is what gets inserted.
                stChg.setRelatedStepId(newStepAct.findRelatedStepId(newStep.getActionId(), this.connection));
                try {
                    stepChangeDao.insert(stChg, this.connection);
                } catch (DatabaseException | WorkflowException | SQLException ex) {
                    throw new ApiException("Cannot insert workflow step change instance with new values", ex);
                }
                WflPfStepSigner oldSigner = data.getSigner();
                SignerChangeDao signerChangeDao = new SignerChangeDao(this.appContext, this.currentUser);
                WflPfSgnrChange sigChg = new WflPfSgnrChange();
                IdProfileMerger.copyFields(oldSigner, sigChg, signerCopyGetters);
                sigChg.setArchived(Boolean.TRUE);
                sigChg.setChangedBy(userId);
                sigChg.setChangeDate(createDate);
                sigChg.setStepSignerId(oldSigner.getId());
                sigChg.setWorkflPfStepId(step.getId());
                try {
                    signerChangeDao.insert(sigChg, this.connection);
                } catch (DatabaseException | WorkflowException | SQLException ex) {
                    throw new ApiException("Cannot insert workflow step signer change instance with old values", ex);
                }
                // Only the new-side ids are filled for this detail type.
                hist.setNewStepChangeId(stChg.getId());
                hist.setNewSignerChangeId(sigChg.getId());
            } else if (details instanceof SignerSwap) {
                SignerSwap data = (SignerSwap) details;
                WflPfStepSigner oldSigner = data.getFirstSigner();
                WflPfStepSigner newSigner = data.getSecondSigner();
                SignerChangeDao signerChangeDao = new SignerChangeDao(this.appContext, this.currentUser);
                WflPfSgnrChange oldSigChg = new WflPfSgnrChange();
                IdProfileMerger.copyFields(oldSigner, oldSigChg, signerCopyGetters);
                oldSigChg.setArchived(Boolean.TRUE);
                oldSigChg.setChangedBy(userId);
                oldSigChg.setChangeDate(createDate);
                oldSigChg.setStepSignerId(oldSigner.getId());
                oldSigChg.setWorkflPfStepId(step.getId());
                try {
                    signerChangeDao.insert(oldSigChg, this.connection);
                } catch (DatabaseException | WorkflowException | SQLException ex) {
                    throw new ApiException("Cannot insert workflow step signer change instance with old values", ex);
                }
                WflPfSgnrChange newSigChg = new WflPfSgnrChange();
                IdProfileMerger.copyFields(newSigner, newSigChg, signerCopyGetters);
                // Requires the id assigned to oldSigChg by its insert just above.
                newSigChg.setPrevChangeId(oldSigChg.getId());
                newSigChg.setArchived(Boolean.TRUE);
                newSigChg.setChangedBy(userId);
                newSigChg.setChangeDate(createDate);
                newSigChg.setStepSignerId(newSigner.getId());
                newSigChg.setWorkflPfStepId(step.getId());
                try {
                    signerChangeDao.insert(newSigChg, this.connection);
                } catch (DatabaseException | WorkflowException | SQLException ex) {
                    throw new ApiException("Cannot insert workflow step signer change instance with new values", ex);
                }
                hist.setOldSignerChangeId(oldSigChg.getId());
                hist.setNewSignerChangeId(newSigChg.getId());
            } else if (details instanceof HistoryEntryData) {
                HistoryEntryData historyEntry = (HistoryEntryData) details;
                hist.setFirstDetail(historyEntry.getFirstValue());
                hist.setSecondDetail(historyEntry.getSecondValue());
                hist.setThirdDetail(historyEntry.getThirdValue());
            } else if (details instanceof HistoryEntryDataAlt) {
                HistoryEntryDataAlt historyEntry = (HistoryEntryDataAlt) details;
                hist.setFirstDetail(historyEntry.getFirstValue());
                hist.setSecondDetail(historyEntry.getSecondValue());
                hist.setThirdDetail(historyEntry.getThirdValue());
            } else if (details instanceof NoteList) {
                String notes = String.join(", ", ((NoteList) details).getNotes());
                int length = notes.length();
                if (length > 255)
                    notes = notes.substring(0, 252) + "...";
                hist.setNotes(notes);
            }
        }
        // User name and email are stored lower-cased; phone and first/last names are kept as they
        // are.
        if (userName != null)
            userName = userName.toLowerCase();
        if (signerEmail != null)
            signerEmail = signerEmail.toLowerCase();
        // A null step gives a null step id and skips the signer, navigation, protection-config and
        // step-note parts below.
        Long stepId = (step == null) ? null : step.getId();
        Long fileId = portfolio.getId();
        String fileName = portfolio.getName();
        // This DAO stores the history entry itself; the next two store the notes row and the
        // per-document rows.
        GroupMemberDao wflHistDao = new GroupMemberDao(this.appContext, this.currentUser);
        WorkflowNotesDao wflNotesDao = new WorkflowNotesDao(this.appContext, this.currentUser);
        WorkflowDocHistoryDao wflDocsDao = new WorkflowDocHistoryDao(this.appContext, this.currentUser);
        hist.setSessionId(sessionId);
        hist.setUserId(userId);
        hist.setUserName(userName);
        hist.setFirstName(firstName);
        hist.setLastName(lastName);
        hist.setMobilePhone(signerPhone);
        hist.setEmail(signerEmail);
        // Without a SecSignIDUse, meaning external sessions or none recorded, both SecSignID-use
        // columns stay null.
        if (secSignIDUse != null) {
            hist.setSecSignIdUseId(secSignIDUse.getId());
            hist.setSecSignIdUseDate(secSignIDUse.getUseDate());
        }
        hist.setIpAddress(ipAddress);
        hist.setSessionKey(sessionKey);
        WflPfStepSigner signer = null;
        if (step != null) {
            // The current step's signer feeds the signer columns here and also the signature type
            // and level recorded for the next and previous steps.
            signer = this.appContext.getStepManager().findStepSignerOrDefault(portfolio, step, true);
            if (signer != null) {
                hist.setSignerType(signer.getPolicy());
                // The signer order is unboxed here, so it has to be non-null whenever a signer is
                // found.
                hist.setSignerOrder(Integer.valueOf(signer.getSignerOrder()
                                               .intValue()));
                hist.setSignerRole(signer.getSignerRole());
                hist.setSignerMustSign(signer.getMustSign());
                hist.setSignerReadOnly(signer.getReadOnly());
                hist.setSignerExternal(signer.getExternal());
                hist.setSignerOptional(signer.getOptional());
            }
        }
        hist.setPortfolioStatus(portfolio.getStatus());
        hist.setStepId(stepId);
        hist.setPortfolioId(fileId);
        hist.setPortfolioName(fileName);
        hist.setPortfolioOwnerId(portfolio.getOwnerId());
        hist.setPortfolioCreated(portfolio.getCreated());
        // A DAO built without a user, used for every step navigation query from here to the end of
        // the method.
        StepActionDao oldStepAct = new StepActionDao(this.appContext, null);
        // Terminal steps get neither a related step id nor a status code, even when a statusCode
        // was passed.
        if (step != null && !oldStepAct.isTerminal(step.getActionId(), this.connection)) {
            Long oldActionId = oldStepAct.findRelatedStepId(step.getActionId(), this.connection);
            hist.setRelatedStepId(oldActionId);
            // Example: with statusCode 7 the history stores 7; with null it stores the related
            // step id found on the line above.
            hist.setStatusCode((statusCode != null) ? Long.valueOf(statusCode.longValue()) : oldActionId);
        }
        hist.setActionId(Long.valueOf(actionId));
        // An action without its own comment falls back to the portfolio's comment.
        if (comment == null)
            comment = portfolio.getComment();
        hist.setComment(comment);
        if (step != null) {
            ProtectionConfDao protConfDao = new ProtectionConfDao(this.appContext, this.currentUser);
            // The per-session protection config decides which next and previous signer details get
            // logged; it is read only when signer info is present.
            WorkflProtConf protConf = protConfDao.findConf(this.signingSession.getSessionId(), this.connection);
            Long nextStepId = null;
            // Next-step data is recorded only for non-terminal steps that have both a next step id
            // and a signer for the current step.
            if (!oldStepAct.isTerminal(step.getActionId(), this.connection))
                nextStepId = oldStepAct.findNextStepId(step.getActionId(), this.connection);
            if (nextStepId != null && signer != null) {
                hist.setNextStepId(nextStepId);
                hist.setNextStepSignerId(this.signingSession.getStepSignerId(fileId, stepId));
                hist.setNextSignatureType(signer.getSignatureType());
                hist.setNextSignatureLevel(signer.getSignatureLevel());
                StepSignerInfo log = this.signingSession.getSignerInfo(fileId, stepId);
                if (log != null) {
                    // Boolean.TRUE.equals treats a null flag as off, so each detail is logged only
                    // when its flag is explicitly true.
                    if (Boolean.TRUE.equals(protConf.getLogNameAndEmail())) {
                        hist.setNextSignerName(log.getName());
                        hist.setNextSignerEmail(log.getEmail());
                    }
                    if (Boolean.TRUE.equals(protConf.getLogMobile()))
                        hist.setNextSignerMobile(log.getMobile());
                    if (Boolean.TRUE.equals(protConf.getLogCompany()))
                        hist.setNextSignerCompany(log.getCompany());
                    if (Boolean.TRUE.equals(protConf.getLogCertificate()))
                        hist.setNextSignerCertificate(log.getCertificate());
                }
            }
            // Previous-step data follows the same rules, using the session's "other" signer id and
            // info.
            Long prevStepId = null;
            if (!oldStepAct.isTerminal(step.getActionId(), this.connection))
                prevStepId = oldStepAct.findPrevStepId(step.getActionId(), this.connection);
            if (prevStepId != null && signer != null) {
                hist.setPrevStepId(prevStepId);
                hist.setPrevStepSignerId(this.signingSession.getOtherStepSignerId(fileId, stepId));
                hist.setPrevSignatureType(signer.getSignatureType());
                hist.setPrevSignatureLevel(signer.getSignatureLevel());
                StepSignerInfo log = this.signingSession.getOtherSignerInfo(fileId, stepId);
                if (log != null) {
                    if (Boolean.TRUE.equals(protConf.getLogNameAndEmail())) {
                        hist.setPrevSignerName(log.getName());
                        hist.setPrevSignerEmail(log.getEmail());
                    }
                    if (Boolean.TRUE.equals(protConf.getLogMobile()))
                        hist.setPrevSignerMobile(log.getMobile());
                    if (Boolean.TRUE.equals(protConf.getLogCompany()))
                        hist.setPrevSignerCompany(log.getCompany());
                    if (Boolean.TRUE.equals(protConf.getLogCertificate()))
                        hist.setPrevSignerCertificate(log.getCertificate());
                }
            }
        }
        // Only WorkflowException is wrapped here; an SQLException from this insert propagates as
        // declared.
        try {
            wflHistDao.insert(hist, this.connection);
        } catch (WorkflowException ex) {
            throw new ApiException("Cannot insert workflow history entry", ex);
        }
        // The notes row references the id the history insert gave hist, so it must come after that
        // insert.
        WorkflNotesHistory notesHist = new WorkflNotesHistory();
        notesHist.setWorkflowHistoryId(hist.getId());
        notesHist.setPortfolioNote(portfolio.getNote());
        if (step != null)
            notesHist.setStepNote(step.getNote());
        notesHist.setNoteAuthor(portfolio.getNoteAuthor());
        // The portfolio note is written to both portfolioNote and note; the step note is added
        // only when a step exists.
        notesHist.setNote(portfolio.getNote());
        notesHist.setNoteDate(portfolio.getNoteDate());
        try {
            wflNotesDao.insert(notesHist, this.connection);
        } catch (DatabaseException ex1) {
            throw new ApiException("Cannot insert workflow notes history entry", ex1);
        }
        // Actions without document history end here, after the history and notes rows.
        if (!PortfolioStatusText.hasDocumentHistory(actionId))
            return hist;
        DocumentDao documentDao = new DocumentDao(this.appContext, this.currentUser);
        List<WorkflDocument> documents = null;
        // A document list carried by the action takes precedence; if the action carries none, the
        // portfolio's documents are loaded using the context's doc type filter.
        if (action instanceof DocumentListAction)
            documents = ((DocumentListAction) action).getDocuments();
        if (documents == null)
            documents = documentDao.findDocuments(fileId, this.appContext.getDocTypeFilter(), this.connection);
        for (WorkflDocument document : documents) {
            // Documents without a docId get no history row.
            if (document.getDocId() == null)
                continue;
            WorkflDocHistory docHist = new WorkflDocHistory();
            // Defaults: not selected, viewable and signable; a non-null access record overrides
            // each access flag separately.
            docHist.setSelected(Boolean.FALSE);
            docHist.setWorkflowHistoryId(hist.getId());
            docHist.setViewable(Boolean.TRUE);
            docHist.setSignable(Boolean.TRUE);
            WorkflPfDocAccess access = null;
            // A failing access lookup is only logged, and the defaults above then stand.
            try {
                access = this.appContext.getStepManager().getDocAccess(document.getDocId(), step);
            } catch (Exception ex) {
                Log.error(ex);
            }
            if (access != null) {
                if (access.getViewable() != null)
                    docHist.setViewable(access.getViewable());
                if (access.getSignable() != null)
                    docHist.setSignable(access.getSignable());
            }
            docHist.setDocumentOrder(document.getDocumentOrder());
            docHist.setDocId(document.getDocId());
            docHist.setTitle(document.getTitle());
            docHist.setDocType(document.getDocType());
            docHist.setFileName(document.getFileName());
            docHist.setDescription(document.getDescription());
            // A document is marked selected when it is mandatory or when its id is in the action's
            // excluded-id list.
            if (Boolean.TRUE.equals(document.isMandatory())) {
                docHist.setSelected(Boolean.TRUE);
            } else if (action instanceof ExcludedDocumentsAction && ((ExcludedDocumentsAction) action).getExcludedIds()
                                                                                                      .contains(document
                                                                                                                        .getDocId())) {
                docHist.setSelected(Boolean.valueOf(true));
            }
            Date signingDate = null;
            // The document hash is always computed and stored, whether or not a signature exists.
            Sha256Digest origHash = this.appContext.getHashService().computeHash(document);
            byte[] origHashBytes = origHash.digest();
            Sha256Digest sigHash = null;
            byte[] sigHashBytes = null;
            byte[] signerBytes = null;
            String signerName = null;
            Integer verifyStatus = null;
            byte[] signature;
            try {
                // A read failure aborts the whole call with WorkflowException; the history, notes
                // and earlier document rows have already been inserted by then.
                signature = DocumentDao.readSignature(document, 2147483647);
            } catch (Exception ex) {
                Log.error(ex);
                throw new WorkflowException("Could not read the workflow signature with ID " + document.getDocId() + ": " + ex.getMessage());
            }
            PadesDocument pdfDocument = null;
            try {
                // With a signature: hash it, then either parse its first signer's data or just
                // wrap it as a PDF. Without one: wrap the document bytes if they are a PDF.
                if (signature != null) {
                    sigHash = new Sha256Digest();
                    sigHash.update(signature);
                    sigHashBytes = sigHash.digest();
                    assert (step != null);
                    List<Long> usedActions = oldStepAct.findStepActionCodes(step.getActionId(), this.connection);
                    // signatures are parsed unless every used action code is valid and the action is not 42
                    if (usedActions.stream().anyMatch((code) -> !ActionCodeResolver.isValid(code.intValue())) || actionId == 42) {
                        SignatureInfo sigInfo;
                        // Index 0 selects the first signature's certificate, signer name, signing
                        // time and verify status.
                        sigInfo = SignatureParser.parse(signature, null, false);
                        signerBytes = sigInfo.getCertBytes(0);
                        signerName = sigInfo.getCertificate(0)
                                            .getName();
                        signingDate = sigInfo.getSignTime(0);
                        verifyStatus = sigInfo.getVerifyStatus();
                        if (sigInfo instanceof PdfSignature) {
                            PdfSignature pdfSig = (PdfSignature) sigInfo;
                            pdfDocument = pdfSig.getPdfDocument();
                        }
                    } else if (PadesDocument.isPdf(signature)) {
                        PadesDocument pd = new PadesDocument(signature);
                        pdfDocument = pd;
                    }
                } else if (PadesDocument.isPdf(document.getDocumentBytes())) {
                    PadesDocument pd = new PadesDocument(document.getDocumentBytes());
                    pdfDocument = pd;
                }
            } catch (Exception ex) {
                Log.error(ex);
            }
            if (pdfDocument != null) {
                // PDF content is stored hex-encoded, and the PadesDocument is locked afterwards.
                byte[] contentBytes = pdfDocument.getContent();
                if (contentBytes != null)
                    docHist.setPdfContent(HexUtil.encode(contentBytes));
                ((IXmlData) pdfDocument).setLocked(true);
            }
            // The same hex-encoded hash goes into both the hash column and the hash-text column,
            // and likewise for the signature hash below.
            docHist.setDocumentHash(HexUtil.encode(origHashBytes));
            docHist.setDocumentHashText(HexUtil.encode(origHashBytes));
            if (sigHashBytes != null) {
                docHist.setSignatureHash(HexUtil.encode(sigHashBytes));
                docHist.setSignatureHashText(HexUtil.encode(sigHashBytes));
            }
            // Certificate, signer name and verify status are set only when a signature was parsed.
            if (signerBytes != null) {
                docHist.setSignerCertificate(HexUtil.encode(signerBytes));
                docHist.setSignerName(signerName);
                docHist.setVerifyStatus(verifyStatus);
            }
            // Without a parsed signing time the row gets the current time, taken fresh here rather
            // than reusing createDate.
            if (signingDate == null)
                signingDate = new Date();
            docHist.setSigningDate(signingDate);
            try {
                wflDocsDao.insert(docHist, this.connection);
            } catch (DatabaseException ex1) {
                throw new ApiException("Cannot insert workflow documents history entry", ex1);
            }
        }
        // Returns the same history object that the notes and document rows reference by id.
        return hist;
    }
}
