/*
 * Declares the operations for looking up portfolio steps and their signers, working out rights and
 * signer info, checking step state, reading per-document access and signature annotations, and
 * remapping documents between steps. The history writer uses findStepSignerOrDefault for the
 * signer columns and getDocAccess for per-document access flags.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Interface for managing workflow steps, signers and document access.
 */
public interface WorkflowStepManager {

    WorkflPfStep getPfStepById(Long stepId) throws SQLException, ApiException;

    WorkflPfStep getPfStepById(Long stepId, boolean deleteFlag) throws SQLException, ApiException;

    Map<String, Object> getStepRights(WorkflPfStep step, Long signerId, boolean viewAllowed, boolean addAllowed, boolean delAllowed, boolean signAllowed, boolean roAllowed) throws ApiException, SQLException, WorkflowException;

    WorkflPfStep findActiveStep(WorkflPortfolio portfolio, Long signerId, boolean viewOnly) throws SQLException, ApiException, WorkflowException;

    WflPfStepSigner findStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, Long signerId) throws SQLException, WorkflowException;

    boolean isStepAllowed(WorkflPortfolio portfolio, Long signerId, WorkflPfStep step) throws SQLException, WorkflowException;

    Map<String, Object> getStepSignerInfo(WorkflPfStep step, Long signerId) throws ApiException, SQLException, WorkflowException;

    boolean isStepComplete(WorkflPfStep step) throws WorkflowException, SQLException;

    /**
     * The history writer calls this with true, and a null result leaves all signer and
     * next/previous columns empty.
     */
    WflPfStepSigner findStepSignerOrDefault(WorkflPortfolio portfolio, WorkflPfStep step, boolean hashCredential) throws ApiException, WorkflowException, SQLException;

    List<Map<String, Object>> getSignerMaps(WorkflPfStep step, Long signerId) throws ApiException, SQLException, WorkflowException;

    List<WflPfStepSigner> getStepSigners(WorkflPfStep step, Long signerId) throws WorkflowException, SQLException;

    Map<Long, List<WflPfDocSigAnnot>> getDocSigAnnotations(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException;

    /**
     * A null result or an exception leaves the history writer's default flags (viewable and
     * signable) in place, because the writer only logs exceptions from this call.
     */
    WorkflPfDocAccess getDocAccess(Long docId, WorkflPfStep step) throws ApiException, SQLException;

    List<WflPfStepSigner> getStepSignersByIds(Long stepId, Long portfolioId) throws WorkflowException, SQLException;

    /**
     * Takes the current documents together with the old and new step, so a caller can carry a
     * document list over from one step to another.
     */
    List<WorkflDocument> remapDocuments(WorkflPortfolio portfolio, List<WorkflDocument> currentDocs, WorkflPfStep oldStep, WorkflPfStep newStep) throws SQLException, WorkflowException;

}
