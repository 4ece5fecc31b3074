/*
 * Builds an InvalidationProcessor for a portfolio. It works on a copy of the given portfolio that
 * is stamped with status 33, the invalidation date and the current user as modifier. It also hands
 * over the organisation's workflow config, the protection config found for the current session,
 * and the injected request context and connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;

@ServiceComponent
public class InvalidationFactoryImpl implements InvalidationFactory {
    
    @Injectable private RequestContext daoFactory;
    
    @Injectable private Connection connection;
    
    @Injectable private UserSession userContext;
    
    @Injectable private WorkflowConfigProvider confProvider;
    
    @Injectable private ServiceFactory signerContext;
    
    
    @Override
    public InvalidationProcessor createInvalidation(WorkflPortfolio portfolio, Date invalidationDate) throws WorkflowException, SQLException {
        PortfolioUtils portfolioUtils = new PortfolioUtils(this.daoFactory, this.userContext);
        // The stamps below go onto the object returned by copy, not onto the argument.
        WorkflPortfolio copyPortfolio = portfolioUtils.copy(portfolio);
        copyPortfolio.setStatusId(33);
        // The state text is derived from the same status number, so the two fields agree.
        copyPortfolio.setPortfolioState(PortfolioStatusText.toPortfolioState(33));
        copyPortfolio.setModifiedDate(invalidationDate);
        copyPortfolio.setModifiedBy(this.signerContext.getUserId());
        WorkflProtConf protectionConf = this.loadProtectionConf();
        return new InvalidationProcessor(copyPortfolio, this.confProvider.getConfig(this.signerContext.getOrgId()), protectionConf, this.daoFactory, this.connection);
    }
    
    /**
     * Looks up the protection config by the signer's session ID on the injected connection.
     */
    public WorkflProtConf loadProtectionConf() throws WorkflowException, SQLException {
        return new ProtectionConfDao(this.daoFactory, this.userContext).findConf(this.signerContext.getSessionId(), this.connection);
    }
    
}
