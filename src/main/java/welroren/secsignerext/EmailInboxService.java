package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.EmailInbox;

/**
 * Reads and writes the mail inboxes of workflow templates (table EmailInbox).
 */
public class EmailInboxService extends BusinessObjectDao {

  public EmailInboxService(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The number of inboxes the example selects. */
  public long count(EmailInbox pattern, Connection con) throws DatabaseException, WorkflowException, SQLException {
    return find(pattern, con).size();
  }

  /** Inserts the inbox and sets its new id. */
  public void insert(EmailInbox inbox, Connection con) throws DatabaseException, WorkflowException, SQLException {
    inbox.insert(con);
  }
}
