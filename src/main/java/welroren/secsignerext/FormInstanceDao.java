package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;

/**
 * Reads the forms that the signers of portfolio steps fill (table FormInstance).
 */
public class FormInstanceDao extends BusinessObjectDao {

  public FormInstanceDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The forms of the step. */
  public List<FormInstance> findByStep(Long stepId, Connection con) throws SQLException {
    FormInstance pattern = new FormInstance();
    pattern.setStepId(stepId);
    return find(pattern, con);
  }
}
