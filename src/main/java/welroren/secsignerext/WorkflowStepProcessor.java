package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Processes the steps of portfolios: the signers of a step that is processed are told by mail
 * that it is their turn (on the server's executor, see WorkflowMailer#createSignerInformTask).
 */
@ServiceComponent
public class WorkflowStepProcessor {

  @Injectable
  private RequestContext context;

  @Injectable
  private Connection connection;

  @Injectable
  private WorkflowConfigProvider configs;

  @Injectable
  private ServiceFactory session;

  public void processStep(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException {
    List<SignerInformTask> tasks = new ArrayList<>();
    for (WflPfStepSigner signer : new SignerDao(context, null).findByStepAndPortfolio(step.getId(), portfolio.getId(),
        connection)) {
      tasks.add(new SignerInformTask(signer, portfolio, true, false, false, null));
    }
    context.submit(new WorkflowMailer(configs.getConfig(session.getOrgId()), session).createSignerInformTask(tasks));
  }
}
