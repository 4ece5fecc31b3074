package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignersigg.WorkflowConfigDao;

/**
 * Reads the portal settings of an organisation on invalidation from its workflow configuration
 * (table WorkflowConf), e.g. "invalidateAllDocuments": what happens when a request would leave no
 * valid document (see {@link Option}).
 */
public class InvalidationSettingDao extends BusinessObjectDao {

  /** The values of the setting "invalidateAllDocuments". */
  public enum Option {
    /** The workflow goes on (the default). */
    CONTINUE_WORKFLOW("continueWorkflow"),
    /** The invalidation waits for an approval. */
    ASK_FOR_APPROVAL("askForApproval"),
    /** The invalidation ends the workflow. */
    CANCEL_WORKFLOW("cancelWorkflow");

    private final String value;

    Option(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public InvalidationSettingDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The value of the organisation's setting; {@link Option#CONTINUE_WORKFLOW} when it is not set. */
  public String getSetting(String name, Long orgId, Connection con) throws SQLException {
    Object value = new WorkflowConfigDao(appContext, null).loadByOrgId(orgId, con).getPropertyMap().get(name);
    return value == null ? Option.CONTINUE_WORKFLOW.getValue() : String.valueOf(value);
  }
}
