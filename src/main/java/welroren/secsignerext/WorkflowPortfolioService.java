/*
 * Declares the portfolio operations a workflow handler needs: loading portfolio and settings data
 * through filter conditions, updating steps, documents and step signers, checking whether a user
 * may act, applying or recording actions, and storing or loading approval data. The interface
 * holds no state, so each method takes the portfolio or its ID as a parameter.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WflPfStepSigner;

/**
 * Portfolio operations used by the workflow handlers. PortfolioRefusalHandler uses
 * applyPortfolioAction for declines, rejections and invalidations that end the workflow. It uses
 * applyPortfolioActionAs for the approval statuses 47, 48 and 49, each followed by a history entry
 * where recorded.
 */
public interface WorkflowPortfolioService {
    
    public Map<String, Object> loadPortfolioData(Long portfolioId, Set<FilterCondition<?>> datakeys) throws SQLException, ApiException, WorkflowException;
    
    public Map<String, Object> loadSettingsData(Set<FilterCondition<?>> datakeys) throws SQLException, ApiException, WorkflowException;
    
    /**
     * Takes the same inputs as loadPortfolioData plus a hasApiRights flag, which
     * getPortfolioChecked also takes for a single portfolio lookup.
     */
    public Map<String, Object> loadPortfolioDataFiltered(Long portfolioId, boolean hasApiRights, Set<FilterCondition<?>> datakeys) throws ApiException, SQLException, WorkflowException;
    
    public void updateStepsAndDocuments(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents) throws SQLException, ApiException, WorkflowException;
    
    /**
     * Differs from updateStepsAndDocuments only in the explicit userId parameter.
     */
    public void updateStepsAndDocumentsFor(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents, Long userId) throws SQLException, ApiException, WorkflowException;
    
    public void updateStepSigner(Long declineSigner, Long portfolioId, Long userId) throws SQLException, ApiException, WorkflowException;
    
    public WorkflPortfolio getPortfolio(Long portfolioId) throws SQLException, ApiException;
    
    public WorkflPortfolio getPortfolioChecked(Long portfolioId, boolean hasApiRights) throws SQLException, ApiException;
    
    public boolean isStepOwnedBy(WorkflPortfolio portfolio, Long userId) throws SQLException, WorkflowException;
    
    public boolean canUserAct(WorkflPortfolio portfolio, Long userId) throws SQLException, WorkflowException;
    
    public void refreshPortfolios(List<WorkflPortfolio> portfolioList) throws SQLException, ApiException, WorkflowException;
    
    /**
     * Takes the whole step rather than a step ID and returns nothing. In PortfolioRefusalHandler,
     * no separate history entry follows this call, unlike the applyPortfolioActionAs calls.
     */
    public void applyPortfolioAction(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action) throws ApiException, WorkflowException, SQLException;
    
    /**
     * The portfolio must not be null. The portfolio is returned after the action is applied.
     */
    public WorkflPortfolio applyPortfolioActionAs(@NotNull WorkflPortfolio portfolio, Long userId, PortfolioAction action) throws ApiException, WorkflowException, SQLException;
    
    /**
     * Declares only SQLException and WorkflowException, so unlike applyPortfolioAction it cannot
     * throw the checked ApiException.
     */
    public void recordPortfolioAction(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action) throws SQLException, WorkflowException;
    
    public Map<String, Object> storeApprovalData(WorkflPortfolio portfolio, Map<String, Object> datakeys) throws WorkflowException, SQLException;
    
    public Map<String, Object> loadApprovalData(WorkflPortfolio portfolio, Map<String, Object> datakeys) throws SQLException, WorkflowException;
    
    public WflPfStepSigner getStepSigner(String source) throws WorkflowException, ApiException;
    
    /**
     * Takes the target step explicitly, while isStepOwnedBy and canUserAct take only the portfolio
     * and user.
     */
    public boolean isSignerTurn(WorkflPortfolio portfolio, Long userId, WorkflPfStep targetStep) throws SQLException, WorkflowException;
    
}
