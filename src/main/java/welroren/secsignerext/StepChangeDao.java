package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WrflPfStepChange;

/**
 * Stores the snapshots of changed portfolio steps (table WrflPfStepChange).
 */
public class StepChangeDao extends BusinessObjectDao {

  public StepChangeDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Inserts the snapshot and sets its new id. */
  public void insert(WrflPfStepChange change, Connection con) throws DatabaseException, WorkflowException, SQLException {
    change.insert(con);
  }
}
