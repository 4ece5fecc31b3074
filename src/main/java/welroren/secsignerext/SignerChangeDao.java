package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPfSgnrChange;

/**
 * Stores the snapshots of changed step signers (table WflPfSgnrChange).
 */
public class SignerChangeDao extends BusinessObjectDao {

  public SignerChangeDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Inserts the snapshot and sets its new id. */
  public void insert(WflPfSgnrChange change, Connection con) throws DatabaseException, WorkflowException, SQLException {
    change.insert(con);
  }
}
