/*
 * Declares the history-recording calls made after portfolio actions. Each call takes the
 * portfolio, the step and the applied PortfolioAction and returns the stored WorkflowHistory, with
 * variants that add an Integer code, or a HistoryDetails together with a second Integer.
 */
package welroren.secsignerext;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

public interface WorkflowHistoryService {
    
    public WorkflowHistory recordHistory(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action) throws WorkflowException, SQLException, ApiException;
    
    public WorkflowHistory recordHistoryWithCode(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action, Integer code) throws WorkflowException, SQLException, ApiException;
    
    public WorkflowHistory recordHistoryWithDetails(WorkflPortfolio portfolio, WorkflPfStep step, HistoryDetails detail, PortfolioAction action, Integer step2) throws WorkflowException, SQLException, ApiException;
    
}
