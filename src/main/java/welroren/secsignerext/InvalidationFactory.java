/*
 * Declares the single factory call that turns a portfolio and an invalidation date into an
 * InvalidationProcessor.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflPortfolio;

public interface InvalidationFactory {

    public InvalidationProcessor createInvalidation(WorkflPortfolio portfolio, Date invalidationDate) throws WorkflowException, SQLException;
    
}
