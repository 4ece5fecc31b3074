package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * Reads and writes the reminder counters of portfolio steps (table WrkflPfSgnrRmdr).
 */
public class SignerReminderDao extends BusinessObjectDao {

  public SignerReminderDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Writes the counters set in the values to the rows the filter selects. */
  public void update(WrkflPfSgnrRmdr values, WrkflPfSgnrRmdr filter, Connection con)
      throws DatabaseException, WorkflowException, SQLException {
    values.update(filter, con);
  }

  public void insert(WrkflPfSgnrRmdr reminder, Connection con) throws DatabaseException, WorkflowException, SQLException {
    reminder.insert(con);
  }
}
