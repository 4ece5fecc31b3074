/*
 * Handles refusals of workflow portfolios in three forms: a plain rejection or decline, direct
 * invalidation of selected documents, and a two-stage path where an invalidation request is stored
 * for approval and later approved or denied. Each public entry point first loads the
 * organisation's workflow config, the request data and the portfolio into the three instance
 * fields, and the private helpers read those fields, so no helper may run before an entry point
 * has set them. Direct invalidation checks permissions, asks an InvalidationProcessor for a note
 * for each PDF document, updates each document row, and then either applies a terminating
 * portfolio action or only records history. An approval request persists the reason, document IDs
 * and metadata as approval entries, which approveInvalidation later reads back in place of the
 * request data.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

import welroren.secsignersigg.CollectionUtils;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfRefuse;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;

@ServiceComponent
public class PortfolioRefusalHandler implements PortfolioRefusalService {

    @Injectable private RequestContext daoFactory;

    @Injectable private Connection connection;

    @Injectable private UserSession userContext;

    @Injectable private RequestContext requestParams;

    @Injectable private WorkflowConfigProvider workflowConfLoader;

    @Injectable private ServiceFactory signerContext;


    /**
     * Request parameters for the current call, read under keys such as invalidated,
     * invalidatedocids, invalidatereasonfromsigner and metadata. In approveInvalidation this map
     * is replaced by the stored approval entries.
     */
    private Map<String, Object> approvalData;

    /**
     * Organisation workflow config, reloaded from the signer's org ID by each entry point.
     */
    private WorkflowConf workflowConf;

    /**
     * The portfolio being handled; every public method overwrites it before any helper reads it.
     */
    private WorkflPortfolio portfolio;


    //--- methods for portfolio rejection

    @Override
    public void refusePortfolio(WorkflPortfolio portfolio, WorkflPfStep step) throws WorkflowException, SQLException, ApiException {
        // Only the presence of the invalidated key selects invalidation; its value is not read.
        // Without that key the portfolio is declined with declinable set to true, so the decline
        // permission flags apply.
        this.workflowConf = this.workflowConfLoader.getConfig(this.signerContext.getOrgId());
        this.approvalData = this.requestParams.getRequestData();
        this.portfolio = portfolio;
        if (this.approvalData.containsKey("invalidated")) {
            // When approval is needed, no document is changed now: the request is stored and the
            // portfolio moves to status 47.
            if (this.invalidationNeedsApproval()) {
                Log.info("Approval needed for invalidation of portfolio " + this.portfolio.getId());
                this.requestInvalidationApproval(step);
            } else {
                Log.info("Invalidating portfolio " + step.getPortfolioId() + " at portfolio step " + step.getId());
                this.invalidatePortfolio(portfolio, step);
            }
        } else {
            Log.info("Rejecting portfolio " + step.getPortfolioId() + " at portfolio step " + step.getId());
            this.rejectPortfolio(portfolio, step, true);
        }
    }

    /**
     * Public entry for direct invalidation that skips the approval question. It loads the fields,
     * validates them with checkInvalidationAllowed, then invalidates. refusePortfolio routes here
     * only when invalidationNeedsApproval returns false.
     */
    public void invalidatePortfolio(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step) throws WorkflowException, SQLException, ApiException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
        this.workflowConf = this.workflowConfLoader.getConfig(this.signerContext.getOrgId());
        this.approvalData = this.requestParams.getRequestData();
        this.portfolio = portfolio;
        this.checkInvalidationAllowed(step);
        this.invalidateDocuments(step);
    }

    /**
     * Shared tail of direct invalidation and of approved requests. It checks the document IDs and
     * the metadata, creates one processor and one timestamp for the whole batch, invalidates each
     * document, finishes the processor and then decides the outcome. invalidationEndsWorkflow runs
     * after the rows are updated, so the documents just processed already count as invalidated.
     */
    private final void invalidateDocuments(WorkflPfStep step) throws WorkflowException, SQLException, ApiException {
        Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
        // This check is repeated here because approveInvalidation reaches this method without
        // checkInvalidationAllowed. An empty ID list read from stored entries also fails with 400.
        if (!this.approvalData.containsKey("invalidatedocids") || CollectionUtils.isNullOrEmpty(ContextMapUtil.getLongList(this.approvalData, "invalidatedocids"))) {
            throw new ApiException("Cannot invalidate documents. No document ID was provided.", 400);
        }
        String reason = ContextMapUtil.getString(this.approvalData, "invalidatereasonfromsigner");
        List<Map<String, Object>> metadata = (List)ContextMapUtil.getMapList(this.approvalData, "metadata");
        SubmitMetaDataChecker submitManager = this.daoFactory.getMetaDataChecker();
        submitManager.checkMetaData(metadata, this.portfolio.getId());
        // A single date stamps the processor's portfolio copy, every saved report and every
        // updated document row.
        Date date = new Date();
        InvalidationProcessor invalidator = this.daoFactory.getInvalidationFactory().createInvalidation(this.portfolio, date);
        this.invalidateEachDocument(step, invalidator, metadata, reason, date);
        // finish is called once, after the loop; between documents createInvalidationNote only
        // calls reset.
        invalidator.finish();
        // In the terminating case the invalidation is applied as a portfolio action. Otherwise the
        // portfolio status is left as it is and only a history entry carrying the attachments is
        // written.
        if (this.invalidationEndsWorkflow()) {
            this.storeInvalidation(step, reason);
        } else {
            PortfolioAction action = new InvalidationAction(this.portfolio, reason, ContextMapUtil.getLongList(this.approvalData, "invalidatedocids"));
            // For external sessions, attachments are looked up by the external user ID; otherwise
            // by the internal user ID. storeInvalidation and rejectPortfolio make the same choice.
            action.setAttachments(ServiceFactory.isExternalSession(this.signerContext) ? DocumentAttachments.forUser(((ExternalSessionContext)this.signerContext).getExternalUserId(), this.daoFactory, this.connection) : DocumentAttachments.forUser(this.signerContext.getUserId(), this.daoFactory, this.connection));
            this.daoFactory.getHistoryService().recordHistory(this.portfolio, step, action);
            Log.info("Invalidation of documents complete. Invalidation did not terminate portfolio.");
        }
    }

    /**
     * The same checks as for direct invalidation run first, so an invalid request is refused
     * before any approval row exists.
     */
    private final void requestInvalidationApproval(WorkflPfStep step) throws ApiException, WorkflowException, SQLException {
        this.checkInvalidationAllowed(step);
        WorkflPfApproval approval = new WorkflPfApproval();
        approval.setPortfolioId(this.portfolio.getId());
        approval.setStepId(step.getId());
        // Approval type 4 tags this approval as an invalidation request for the DAO.
        approval.setApprovalType(4L);
        WorkflPfApprovalDao approvalDao = new WorkflPfApprovalDao(this.daoFactory, this.userContext);
        try {
            // The insert must come before storeApprovalEntries, which keys the entries by
            // approval.getId().
            approvalDao.insertApproval(approval, this.connection);
        } catch (WorkflowException ex) {
            throw new ApiException("Cannot insert workflow approval for invalidation request.", ex);
        }
        this.storeApprovalEntries(approval);
        WorkflowMailer mailController = new WorkflowMailer(this.workflowConf, this.signerContext);
        mailController.sendApprovalMails(this.portfolio, approval, this.daoFactory, this.connection);
        // status 47: portfolio waits for invalidation approval
        PortfolioAction action = PortfolioAction.forStatus(this.portfolio, 47);
        // Status 47 is what checkApprovalAllowed later requires before an approve or deny can
        // proceed.
        this.daoFactory.getPortfolioService().applyPortfolioActionAs(this.portfolio, step.getId(), action);
        this.daoFactory.getHistoryService().recordHistory(this.portfolio, step, action);
    }

    /**
     * Persists the request as key/value strings. Metadata is stored as a JSON array only when it
     * is non-empty. The reason is always stored, with a missing reason becoming an empty string.
     * Document IDs are stored as a JSON array: for example, IDs 12 and 15 are stored as "[12,15]".
     */
    private final void storeApprovalEntries(WorkflPfApproval approval) throws WorkflowException {
        WorkflApprovDataDao approvalEntryDao = new WorkflApprovDataDao(this.daoFactory, this.userContext);
        List<WorkflApprovData> entryTemplates = new ArrayList<WorkflApprovData>();
        List<Map<String, Object>> metadata = (List)ContextMapUtil.getMapList(this.approvalData, "metadata");
        if (!CollectionUtils.isNullOrEmpty(metadata)) {
            WorkflApprovData entryMetadata = new WorkflApprovData();
            entryMetadata.setKey("metadata");
            entryMetadata.setValue(new JSONArray(metadata).toString());
            entryTemplates.add(entryMetadata);
        }
        String reason = ContextMapUtil.getString(this.approvalData, "invalidatereasonfromsigner");
        WorkflApprovData entryReason = new WorkflApprovData();
        entryReason.setKey("invalidatereasonfromsigner");
        entryReason.setValue(reason == null ? "" : reason);
        entryTemplates.add(entryReason);
        List<Long> docIds = ContextMapUtil.getLongList(this.approvalData, "invalidatedocids");
        WorkflApprovData entryDocIds = new WorkflApprovData();
        entryDocIds.setKey("invalidatedocids");
        entryDocIds.setValue(new JSONArray(docIds).toString());
        entryTemplates.add(entryDocIds);
        approvalEntryDao.insertEntries(entryTemplates, approval.getId(), this.connection);
    }

    /**
     * Removes the entries of the approval found for the portfolio; only deleteEntries is called,
     * so the approval row is not deleted here. A missing approval is logged as a warning rather
     * than thrown, so approve and deny carry on.
     */
    private final void deleteApprovalEntries() throws WorkflowException, SQLException {
        WorkflApprovDataDao approvalEntryDao = new WorkflApprovDataDao(this.daoFactory, this.userContext);
        WorkflPfApprovalDao approvalDao = new WorkflPfApprovalDao(this.daoFactory, this.userContext);
        WorkflPfApproval workflPfApproval = approvalDao.findByPortfolioId(this.portfolio.getId(), this.connection);
        if (workflPfApproval != null) {
            Log.info("Deleting all stored entries for approval with ID '" + workflPfApproval.getId() + "'.");
            approvalEntryDao.deleteEntries(workflPfApproval.getId(), this.connection);
        } else {
            Log.warn("Couldn't delete stored entries for approval linked to portfolio with ID '" + this.portfolio.getId() + "'. No approval found.");
        }
    }

    /**
     * Rebuilds an approval data map from stored entries, so invalidateDocuments sees the reason
     * and document IDs from the original request. Metadata is rebuilt from the portfolio's stored
     * metadata records through metaDataToMap, not from the stored metadata entry. It throws when
     * no approval exists for the portfolio.
     */
    private final Map<String, Object> loadApprovalEntries() throws WorkflowException, SQLException, ApiException {
        WorkflApprovDataDao approvalEntryDao = new WorkflApprovDataDao(this.daoFactory, this.userContext);
        WorkflPfApprovalDao approvalDao = new WorkflPfApprovalDao(this.daoFactory, this.userContext);
        WorkflPfApproval workflPfApproval = approvalDao.findByPortfolioId(this.portfolio.getId(), this.connection);
        if (workflPfApproval == null) {
            throw new ApiException("Cannot get approval data for invalidation request. No approval found.");
        }
        Log.info("Retrieving all stored entries for approval with ID '" + workflPfApproval.getId() + "'.");
        Map<String, String> mapStoredData = approvalEntryDao.loadEntries(workflPfApproval.getId(), this.connection);
        HashMap<String, Object> mapResult = new HashMap<String, Object>();
        mapResult.put("invalidatereasonfromsigner", ContextMapUtil.getValue(mapStoredData, "invalidatereasonfromsigner", String.class));
        // The stored JSON array string is read back as a list of Long, matching what
        // storeApprovalEntries wrote.
        mapResult.put("invalidatedocids", ContextMapUtil.getList(mapStoredData, "invalidatedocids", Long.class));
        MetaDataStorer mdController = new MetaDataStorer(this.daoFactory, this.userContext);
        List<WorkflPfMetaData> metadataConfs = mdController.loadMetaData(this.portfolio.getId(), this.signerContext.getOrgId(), true, this.connection);
        ArrayList<Map<String, Object>> metaDataList = new ArrayList<Map<String, Object>>();
        if (!metadataConfs.isEmpty()) {
            for (WorkflPfMetaData validData : metadataConfs) {
                metaDataList.add(WorkflowListBase.metaDataToMap(validData));
            }
        }
        mapResult.put("metadata", metaDataList);
        return mapResult;
    }

    /**
     * Returns the stored approval entries plus a terminateworkflow flag. The result is an empty
     * map when there is no approval, when the approval has no entries, or when a SQL or workflow
     * error occurs.
     */
    @Override
    public Map<String, String> getInvalidationApprovalDetails(@NotNull WorkflPortfolio portfolio) {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        this.portfolio = portfolio;
        try {
            WorkflApprovDataDao approvalEntryDao = new WorkflApprovDataDao(this.daoFactory, this.userContext);
            WorkflPfApprovalDao approvalDao = new WorkflPfApprovalDao(this.daoFactory, this.userContext);
            WorkflPfApproval workflPfApproval = approvalDao.findByPortfolioId(this.portfolio.getId(), this.connection);
            Map<String, String> mapResult = workflPfApproval == null ? new HashMap<String, String>() : approvalEntryDao.loadEntries(workflPfApproval.getId(), this.connection);
            if (mapResult.isEmpty()) {
                return Collections.emptyMap();
            }
            // terminatesWorkflow reloads the config and request data into the fields, so
            // termination is judged with the current request's invalidatedocids, not with the
            // stored ones.
            mapResult.put("terminateworkflow", String.valueOf(this.terminatesWorkflow(this.portfolio)));
            return mapResult;
        } catch (SQLException | WorkflowException ex) {
            Log.info("Error while trying to get the refusal details for the portfolio with ID '" + this.portfolio.getId() + "'. Might not exist. " + ex);
            return Collections.emptyMap();
        }
    }

    /**
     * A portfolio without a resubmission ID counts as the first portfolio, and the refusal lookup
     * takes that as a flag. A missing refusal or a SQL error gives an empty map.
     */
    @Override
    public Map<String, Object> getRefusalDetails(@NotNull WorkflPortfolio portfolio) {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        this.portfolio = portfolio;
        boolean firstPortfolio = this.portfolio.getResubmissionId() == null;
        try {
            RefuseDao refuseDao = new RefuseDao(this.daoFactory, this.userContext);
            WorkflPfRefuse refusedPortfolio = refuseDao.findRefusal(this.portfolio.getId(), firstPortfolio, this.connection);
            if (refusedPortfolio == null) {
                return Collections.emptyMap();
            }
            Map<String, Object> mapRefusedPortfolio = WorkflowListBase.refuseToMap(refusedPortfolio);
            // resubmissionid is null for a first portfolio and otherwise carries its resubmission
            // ID.
            mapRefusedPortfolio.put("resubmissionid", this.portfolio.getResubmissionId() == null ? null : this.portfolio.getResubmissionId());
            return mapRefusedPortfolio;
        } catch (SQLException ex) {
            Log.info("Error while trying to get the refusal details for the portfolio with ID '" + this.portfolio.getId() + "'. Might not exist. " + ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Returns true unless some portfolio document has its invalidated flag exactly FALSE and is
     * not in the request's invalidatedocids; a null flag counts as invalidated. Example: document
     * 1 is FALSE and document 2 is TRUE. A request of [1] gives true; a request of [] gives false
     * because of document 1.
     */
    private final boolean allDocumentsInvalidated() throws WorkflowException, SQLException {
        boolean allInvalidated = true;
        List<Long> invalidatedDocIds = ContextMapUtil.getLongList(this.approvalData, "invalidatedocids");
        DocumentDao documentDao = new DocumentDao(this.daoFactory, this.userContext);
        List<WorkflDocument> portfolioDocuments = documentDao.findByPortfolioId(this.portfolio.getId(), false, this.connection);
        for (WorkflDocument document : portfolioDocuments) {
            if (!Boolean.FALSE.equals(document.isInvalidated()) || invalidatedDocIds.contains(document.getId())) continue;
            allInvalidated = false;
            break;
        }
        return allInvalidated;
    }

    /**
     * The config flag invalidateNeedsApproval forces approval for every request. Otherwise
     * approval is needed only when the organisation's invalidateAllDocuments setting is
     * ASK_FOR_APPROVAL and this request would leave no valid document.
     */
    private final boolean invalidationNeedsApproval() throws WorkflowException, SQLException {
        boolean mustRequestInvalidationApproval = false;
        if (this.workflowConf.isEnabled("invalidateNeedsApproval")) {
            mustRequestInvalidationApproval = true;
        } else {
            InvalidationSettingDao isDao = new InvalidationSettingDao(this.daoFactory, this.userContext);
            String invalidationSetting = isDao.getSetting("invalidateAllDocuments", this.signerContext.getOrgId(), this.connection);
            if (invalidationSetting.equals(InvalidationSettingDao.Option.ASK_FOR_APPROVAL.getValue())) {
                mustRequestInvalidationApproval = this.allDocumentsInvalidated();
            }
        }
        return mustRequestInvalidationApproval;
    }

    /**
     * Mirrors invalidationNeedsApproval. The config flag invalidateEndsWorkflow always ends the
     * workflow; otherwise it ends only when the same setting is CANCEL_WORKFLOW and no valid
     * document would remain.
     */
    private final boolean invalidationEndsWorkflow() throws WorkflowException, SQLException {
        boolean endsWorkflow = false;
        if (this.workflowConf.isEnabled("invalidateEndsWorkflow")) {
            endsWorkflow = true;
        } else {
            InvalidationSettingDao isDao = new InvalidationSettingDao(this.daoFactory, this.userContext);
            String invalidationSetting = isDao.getSetting("invalidateAllDocuments", this.signerContext.getOrgId(), this.connection);
            if (invalidationSetting.equals(InvalidationSettingDao.Option.CANCEL_WORKFLOW.getValue())) {
                endsWorkflow = this.allDocumentsInvalidated();
            }
        }
        return endsWorkflow;
    }

    /**
     * Loads the fields from the current request and answers the same question that refusePortfolio
     * asks before choosing a path.
     */
    @Override
    public boolean requiresInvalidationApproval(WorkflPortfolio portfolio) throws WorkflowException, SQLException {
        this.workflowConf = this.workflowConfLoader.getConfig(this.signerContext.getOrgId());
        this.approvalData = this.requestParams.getRequestData();
        this.portfolio = portfolio;
        return this.invalidationNeedsApproval();
    }

    @Override
    public boolean terminatesWorkflow(WorkflPortfolio portfolio) throws WorkflowException, SQLException {
        this.workflowConf = this.workflowConfLoader.getConfig(this.signerContext.getOrgId());
        this.approvalData = this.requestParams.getRequestData();
        this.portfolio = portfolio;
        return this.invalidationEndsWorkflow();
    }

    /**
     * The order of steps matters. First comes the permission and status-47 check, then the move to
     * status 48, then reading the stored entries into approvalData, then deleting them, and
     * finally invalidation. Loading must precede deletion, and the status check must precede the
     * status change. checkInvalidationAllowed is not run again here; invalidateDocuments checks
     * only that document IDs are present.
     */
    @Override
    public void approveInvalidation(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step) throws ApiException, WorkflowException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
        this.workflowConf = this.workflowConfLoader.getConfig(this.signerContext.getOrgId());
        this.portfolio = portfolio;
        this.checkApprovalAllowed(step);
        PortfolioAction action = PortfolioAction.forStatus(this.portfolio, 48);
        this.daoFactory.getPortfolioService().applyPortfolioActionAs(this.portfolio, step.getId(), action);
        // Replaces the request data with the stored request, so the reason and document IDs are
        // the ones submitted when approval was requested.
        this.approvalData = this.loadApprovalEntries();
        this.deleteApprovalEntries();
        this.invalidateDocuments(step);
    }

    /**
     * Moves the portfolio to status 49, drops the stored entries, records history and then lets
     * the step processor continue from this step. No document is changed.
     */
    @Override
    public void denyInvalidation(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step) throws ApiException, WorkflowException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
        this.workflowConf = this.workflowConfLoader.getConfig(this.signerContext.getOrgId());
        this.approvalData = this.requestParams.getRequestData();
        this.portfolio = portfolio;
        this.checkApprovalAllowed(step);
        PortfolioAction action = PortfolioAction.forStatus(portfolio, 49);
        this.daoFactory.getPortfolioService().applyPortfolioActionAs(portfolio, step.getId(), action);
        this.deleteApprovalEntries();
        this.daoFactory.getHistoryService().recordHistory(this.portfolio, step, action);
        this.daoFactory.getStepProcessor().processStep(this.portfolio, step);
    }

    /**
     * Keeps only records whose flag is exactly FALSE, so a null flag is dropped here, while
     * allDocumentsInvalidated treats it as invalidated. Null or empty input is returned unchanged,
     * possibly null.
     */
    @Override
    public List<? extends DocumentRecord> filterValidDocuments(List<? extends DocumentRecord> portfolioList) {
        if (CollectionUtils.isNullOrEmpty(portfolioList)) {
            return portfolioList;
        }
        return portfolioList.stream().filter(d -> Boolean.FALSE.equals(d.isInvalidated())).collect(Collectors.toList());
    }

    /**
     * A SQL error while loading the config is logged and read as disabled. This method also
     * replaces the workflowConf field.
     */
    @Override
    public boolean isInvalidationNoteInZipArchives() {
        boolean includeDirectly = false;
        try {
            this.workflowConf = this.workflowConfLoader.getConfig(this.signerContext.getOrgId());
            includeDirectly = this.workflowConf.isEnabled("invalidateDownloadNoteInZipArchives");
        } catch (SQLException ex) {
            Log.warn("Error while trying to get the setting for invalidation note: " + ex);
        }
        return includeDirectly;
    }

    /**
     * Collects the separately saved invalidation reports for invalidated documents. The result is
     * empty when the input is empty, when the zip-note setting is off, or when
     * invalidateEntryInPdf is on, because then the note was merged into the PDF instead of being
     * saved as a report. Documents without a saved report are skipped.
     */
    @NotNull
    public List<WorkflRevsnDoc> getRevisionDocs(List<? extends DocumentRecord> portfolioList) throws WorkflowException, SQLException {
        this.workflowConf = this.workflowConfLoader.getConfig(this.signerContext.getOrgId());
        if (portfolioList == null || portfolioList.isEmpty() || !this.isInvalidationNoteInZipArchives() || this.workflowConf.isEnabled("invalidateEntryInPdf")) {
            return Collections.emptyList();
        }
        List<DocumentRecord> invalidatedDocuments = portfolioList.stream().filter(d -> Boolean.TRUE.equals(d.isInvalidated())).collect(Collectors.toList());
        if (invalidatedDocuments.isEmpty()) {
            return Collections.emptyList();
        }
        RevisionDocumentLoader revisionDocumentLoader = new RevisionDocumentLoader(this.daoFactory, this.userContext);
        ArrayList<WorkflRevsnDoc> fixedDocs = new ArrayList<WorkflRevsnDoc>();
        for (DocumentRecord document : invalidatedDocuments) {
            WorkflRevsnDoc revisionDoc = revisionDocumentLoader.findByDocumentId(document.getId(), this.connection);
            if (revisionDoc == null) continue;
            fixedDocs.add(revisionDoc);
        }
        return fixedDocs;
    }

    /**
     * Returns the same reports, widened into a new ArrayList of DocumentRecord.
     */
    @Override
    @NotNull
    public List<DocumentRecord> getRevisionDocsCopy(List<? extends DocumentRecord> portfolioList) throws WorkflowException, SQLException {
        List<WorkflRevsnDoc> fixedDocs = this.getRevisionDocs(portfolioList);
        return new ArrayList<DocumentRecord>(fixedDocs);
    }

    //--- Helper methods for invalidation

    private final void storeInvalidation(WorkflPfStep step, String reason) throws WorkflowException, SQLException, ApiException {
        // Called only when invalidation ends the workflow. It passes the step object to
        // applyPortfolioAction, whereas the approval path passes the step ID to
        // applyPortfolioActionAs.
        PortfolioAction action = new InvalidationAction(this.portfolio, reason, ContextMapUtil.getLongList(this.approvalData, "invalidatedocids"));
        action.setAttachments(ServiceFactory.isExternalSession(this.signerContext) ? DocumentAttachments.forUser(((ExternalSessionContext)this.signerContext).getExternalUserId(), this.daoFactory, this.connection) : DocumentAttachments.forUser(this.signerContext.getUserId(), this.daoFactory, this.connection));
        this.daoFactory.getPortfolioService().applyPortfolioAction(this.portfolio, step, action);
    }

    /**
     * For each requested ID, this method loads the document with its data and skips it if it is
     * already invalidated. For PDFs it builds a note, then either merges the note into the PDF or
     * saves it as a separate report. Finally it updates the row. Non-PDF documents get no note and
     * keep their bytes and name; only the flags and dates change.
     */
    private final void invalidateEachDocument(WorkflPfStep step, InvalidationProcessor invalidator, List<Map<String, Object>> metadata, String reason, Date date) throws WorkflowException, SQLException, ApiException {
        Long signerUserId = this.signerContext.getUserId();
        // The signer is resolved once for the step and reused for every document's note.
        WflPfStepSigner signer = this.daoFactory.getStepManager().findStepSignerOrDefault(this.portfolio, step, true);
        for (Long docId : ContextMapUtil.getLongList(this.approvalData, "invalidatedocids")) {
            DocumentDao docManager = new DocumentDao(this.daoFactory, this.userContext);
            WorkflDocument document = docManager.findById(docId, true, this.connection);
            if (Boolean.TRUE.equals(document.isInvalidated())) {
                Log.info("Document with ID '" + docId + "' is already invalidated. Skipping.");
                continue;
            }
            HttpResponse invalidationDoc = this.createInvalidationNote(step, invalidator, metadata, reason, document, signer, signerUserId);
            byte[] invalidatedBytes = null;
            if (invalidationDoc != null) {
                if (this.workflowConf.isEnabled("invalidateEntryInPdf")) {
                    invalidatedBytes = this.insertInvalidationNote(document, invalidationDoc);
                } else {
                    // The report name drops the last extension, so contract.v2.docx becomes
                    // contract.v2-invalidation-report.pdf; a name without a dot is kept whole.
                    invalidationDoc = new HttpResponse(invalidationDoc.getContent(), document.getFileName().replaceFirst("\\.[^.]*$", "") + "-invalidation-report.pdf");
                    RevisionDocumentLoader saveInvalidationDoc = new RevisionDocumentLoader(this.daoFactory, this.userContext);
                    saveInvalidationDoc.saveInvalidationReport(invalidationDoc, step, document, this.portfolio, date, signerUserId, this.connection);
                }
            }
            // selectedDocument carries only the ID and serves as the update criterion, while
            // newDocument carries the new values.
            WorkflDocument selectedDocument = new WorkflDocument();
            selectedDocument.setId(docId);
            WorkflDocument newDocument = this.buildInvalidatedDocument(document, invalidatedBytes, date, signerUserId);
            try {
                long updatedDocuments = docManager.update(newDocument, selectedDocument, this.connection);
                // Any count other than one, including zero, throws with 500 and stops the
                // remaining documents from being processed.
                if (updatedDocuments != 1L) {
                    throw new ApiException("Found " + updatedDocuments + " entries for workflow document with ID '" + docId + ". Only one expected.", 500);
                }
            } catch (DatabaseException dbEx) {
                throw new ApiException("Cannot update workflow document. Invalidation failed.", dbEx);
            }
        }
    }

    /**
     * Returns null for non-PDF bytes, which callers read as "no note". reset is called after every
     * note, before the next document's note is built.
     */
    private final HttpResponse createInvalidationNote(WorkflPfStep step, InvalidationProcessor invalidator, List<Map<String, Object>> metadata, String reason, WorkflDocument document, WflPfStepSigner signer, Long signerUserId) throws WorkflowException, ApiException, SQLException {
        HttpResponse invalidationDoc = null;
        if (PadesDocument.isPdf(document.getDocumentBytes())) {
            invalidationDoc = invalidator.createInvalidationNote(step, document, signer, signerUserId, reason, metadata);
            invalidator.reset();
        } else {
            Log.warn("Cannot invalidate document. Document with ID '" + document.getId() + "' is not a PDF document.");
            Log.info("Document will just be renamed and marked as invalidated in database.");
        }
        return invalidationDoc;
    }

    private final byte[] insertInvalidationNote(WorkflDocument document, HttpResponse invalidationDoc) throws ApiException {
        byte[] invalidatedBytes = document.getDocumentBytes();
        try {
            PdfDocument pdfData = new PdfDocument(invalidatedBytes);
            // The note pages are inserted at index 0, so they become the first pages of the
            // returned PDF.
            pdfData.insertPages(invalidationDoc.getContent(), 0);
            invalidatedBytes = pdfData.toByteArray();
        } catch (PdfException | IOException | ParseException ex) {
            throw new ApiException("Cannot insert invalidation note into PDF document with ID '" + document.getId() + "'.", ex);
        }
        return invalidatedBytes;
    }

    /**
     * Sets only the fields that should change. When new bytes are given, data and preview both get
     * the merged PDF, and the name drops its last extension and gains -invalidated.pdf, so
     * offer.pdf becomes offer-invalidated.pdf. Without new bytes, data, preview and name are left
     * unset.
     */
    private final WorkflDocument buildInvalidatedDocument(WorkflDocument document, byte[] invalidatedBytes, Date date, Long signerUserId) {
        WorkflDocument newDocument = new WorkflDocument();
        newDocument.setInvalidated(Boolean.TRUE);
        newDocument.setInvalidationDate(date);
        if (invalidatedBytes != null) {
            newDocument.setData(invalidatedBytes);
            newDocument.setPreviewData(invalidatedBytes);
            newDocument.setFileName(document.getFileName().replaceFirst("\\.[^.]*$", "") + "-invalidated.pdf");
        }
        newDocument.setModifiedBy(signerUserId);
        newDocument.setModifiedDate(date);
        return newDocument;
    }

    /**
     * Runs its checks in order: the portfolio is not finished or canceled, the session type is
     * permitted, the reason is given if mandatory, the ID list is non-empty, the portfolio has
     * documents, every ID belongs to the portfolio, and the last-signer rule holds. The first
     * failure throws: 403 for permission or state, 400 for bad input, and 500 for a portfolio
     * without documents.
     */
    private final void checkInvalidationAllowed(WorkflPfStep step) throws ApiException, WorkflowException, SQLException {
        if (PortfolioStatusText.isFinishedOrCanceled(this.portfolio.getStatus())) {
            throw new ApiException("The portfolio with ID '" + this.portfolio.getId() + "' is already finished or canceled.", 403);
        }
        // External and internal sessions are checked against separate config flags; only one of
        // the two checks can apply to a given session.
        if (ServiceFactory.isExternalSession(this.signerContext) && BooleanUtil.isFalse(this.workflowConf.getInvalidateExtUser())) {
            throw new ApiException("The external signer is not allowed to invalidate this workflow.", 403);
        }
        if (!ServiceFactory.isExternalSession(this.signerContext) && BooleanUtil.isFalse(this.workflowConf.getInvalidateUser())) {
            throw new ApiException("The signer is not allowed to invalidate this workflow.", 403);
        }
        if (BooleanUtil.isTrue(this.workflowConf.getInvalidateReasonMandatory()) && StringUtil.isBlank(ContextMapUtil.getString(this.approvalData, "invalidatereasonfromsigner"))) {
            throw new ApiException("Invalidation message not set. Mandatory according to workflow config.", 400);
        }
        List<Long> docIds = ContextMapUtil.getLongList(this.approvalData, "invalidatedocids");
        if (CollectionUtils.isNullOrEmpty(docIds)) {
            throw new ApiException("Cannot invalidate documents. No document ID was provided.", 400);
        }
        DocumentDao docManager = new DocumentDao(this.daoFactory, this.userContext);
        Set<Long> storedDocIds = docManager.findIdsByPortfolioId(this.portfolio.getId(), this.connection);
        if (CollectionUtils.isNullOrEmpty(storedDocIds)) {
            throw new ApiException("Cannot invalidate documents. Portfolio with ID '" + this.portfolio.getId() + "' does not have documents.", 500);
        }
        // Example: with stored IDs {3,4}, a request of [3,9] fails on 9 with 400.
        for (Long docId : docIds) {
            if (storedDocIds.contains(docId)) continue;
            throw new ApiException("Cannot invalidate documents. Document with ID '" + docId + "' does not belong to the portfolio with ID '" + this.portfolio.getId() + "'.", 400);
        }
        // With invalidateOnlyLastSigner set, invalidation is refused unless the step manager
        // reports the step as complete.
        if (this.workflowConf.isEnabled("invalidateOnlyLastSigner") && !this.daoFactory.getStepManager().isStepComplete(step)) {
            throw new ApiException("Cannot invalidate documents. Only the last signer is allowed to invalidate documents.", 403);
        }
    }

    //--- Helper methods for approving or denying invalidation requests

    private final void checkApprovalAllowed(WorkflPfStep step) throws ApiException, WorkflowException, SQLException {
        // The approver must hold the processPortfolio permission for this step. After that, the
        // portfolio must be open, invalidation must be enabled for at least one user type,
        // documents must be present, and the status must be exactly 47.
        if (!this.daoFactory.getPermissionService().hasPermission(this.portfolio, step.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", false, true)) {
            throw new ApiException("The user is not allowed to handle the invalidation approval.", 403);
        }
        if (PortfolioStatusText.isFinishedOrCanceled(this.portfolio.getStatus())) {
            throw new ApiException("The portfolio with ID '" + this.portfolio.getId() + "' is already finished or canceled.", 403);
        }
        if (BooleanUtil.isFalse(this.workflowConf.getInvalidateExtUser()) && BooleanUtil.isFalse(this.workflowConf.getInvalidateUser())) {
            throw new ApiException("Invalidation of any workflow or documents is not allowed.", 403);
        }
        DocumentDao docManager = new DocumentDao(this.daoFactory, this.userContext);
        Set<Long> storedDocIds = docManager.findIdsByPortfolioId(this.portfolio.getId(), this.connection);
        if (CollectionUtils.isNullOrEmpty(storedDocIds)) {
            throw new ApiException("Portfolio with ID '" + this.portfolio.getId() + "' does not have any documents.", 500);
        }
        // Only a portfolio set to 47 by requestInvalidationApproval passes, so a second approve or
        // deny, made after the status has changed, is refused.
        if (!this.portfolio.getStatus().equals(47)) {
            throw new ApiException("Portfolio with ID '" + this.portfolio.getId() + "' is not waiting for invalidation approval.", 403);
        }
    }


    /**
     * declinable set to true builds a DeclineAction and enforces the decline permission flags for
     * the session type; false builds a RejectAction and skips those flags. The mandatory-reason
     * and metadata checks apply to both, and both actions receive the starter ID.
     */
    @Override
    public void rejectPortfolio(WorkflPortfolio portfolio, WorkflPfStep step, boolean declinable) throws WorkflowException, SQLException, ApiException {
        this.workflowConf = this.workflowConfLoader.getConfig(this.signerContext.getOrgId());
        this.approvalData = this.requestParams.getRequestData();
        this.portfolio = portfolio;
        if (declinable) {
            if (ServiceFactory.isExternalSession(this.signerContext) && !this.workflowConf.isEnabled("workflow_declinable_ext_user")) {
                throw new ApiException("The external signer is not allowed to decline this workflow.", 403);
            }
            if (!ServiceFactory.isExternalSession(this.signerContext) && !this.workflowConf.isEnabled("workflow_declinable")) {
                throw new ApiException("The signer is not allowed to decline this workflow.", 403);
            }
        }
        // The reason is read under the signer key and the starter key together.
        if (BooleanUtil.isTrue(this.workflowConf.getDeclineReasonMandatory()) && StringUtil.isBlank(ContextMapUtil.getString(this.approvalData, "declinereasonfromsigner", "declinereasonfromstarter"))) {
            throw new ApiException("Reject or cancellation message not set. Mandatory according to workflow config.", 400);
        }
        List<Map<String, Object>> metadata = (List)ContextMapUtil.getMapList(this.approvalData, "metadata");
        SubmitMetaDataChecker mdChecker = this.daoFactory.getMetaDataChecker();
        mdChecker.checkMetaData(metadata, this.portfolio.getId());
        PortfolioAction action = declinable ? new DeclineAction(this.portfolio, this.portfolio.getStarterId()) : new RejectAction(this.portfolio, this.portfolio.getStarterId());
        action.setAttachments(ServiceFactory.isExternalSession(this.signerContext) ? DocumentAttachments.forUser(((ExternalSessionContext)this.signerContext).getExternalUserId(), this.daoFactory, this.connection) : DocumentAttachments.forUser(this.signerContext.getUserId(), this.daoFactory, this.connection));
        this.daoFactory.getPortfolioService().applyPortfolioAction(this.portfolio, step, action);
    }
}
