package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Refusal of portfolios at a step: declines and rejections, the invalidation of their documents
 * (at once or after an approval) and the queries and download helpers around it. The request's
 * data give the reason, the document ids and the metadata.
 */
public interface PortfolioRefusalService {

    /** Invalidates documents when the request data has the key "invalidated", else declines the portfolio. */
    public void refusePortfolio(WorkflPortfolio portfolio, WorkflPfStep step) throws WorkflowException, SQLException, ApiException;

    /** Declines (declinable) or rejects the portfolio. */
    public void rejectPortfolio(WorkflPortfolio portfolio, WorkflPfStep step, boolean declinable) throws WorkflowException, SQLException, ApiException;

    public void approveInvalidation(WorkflPortfolio portfolio, WorkflPfStep step) throws ApiException, WorkflowException, SQLException;

    public void denyInvalidation(WorkflPortfolio portfolio, WorkflPfStep step) throws ApiException, WorkflowException, SQLException;

    /** The stored values of the portfolio's invalidation request; empty for none. */
    public Map<String, String> getInvalidationApprovalDetails(WorkflPortfolio portfolio);

    /** The portfolio's refusal; empty for none. */
    public Map<String, Object> getRefusalDetails(WorkflPortfolio portfolio);

    public boolean requiresInvalidationApproval(WorkflPortfolio portfolio) throws WorkflowException, SQLException;

    public boolean terminatesWorkflow(WorkflPortfolio portfolio) throws WorkflowException, SQLException;

    /** The documents of the list that are valid. */
    public List<? extends DocumentRecord> filterValidDocuments(List<? extends DocumentRecord> portfolioList);

    /** Whether downloads in zip archives add the invalidation reports. */
    public boolean isInvalidationNoteInZipArchives();

    /** The invalidation reports of the invalidated documents of the list, for downloads. */
    public List<DocumentRecord> getRevisionDocsCopy(List<? extends DocumentRecord> portfolioList) throws WorkflowException, SQLException;
}
