package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Writes the document templates of workflow templates (table WorkflDocTmplt).
 */
public class DocTemplateService extends BusinessObjectDao {

  public DocTemplateService(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Writes the values to the document templates that the example selects; their number. */
  public long update(WorkflDocTmplt values, WorkflDocTmplt example, Connection con)
      throws DatabaseException, SQLException {
    return values.update(example, con);
  }
}
