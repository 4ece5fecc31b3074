package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.Workflow;

/**
 * Reads and writes workflows and workflow templates (table Workflow) on the caller's connection.
 */
public class PermalinkService extends BusinessObjectDao {

  public PermalinkService(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The workflows the example selects. */
  public List<Workflow> find(Workflow pattern, Connection con) throws SQLException {
    return super.find(pattern, con);
  }

  /**
   * The rows of the templates' members (editors and users, managers, observers, closures, steps)
   * that the example selects.
   */
  public <T extends BusinessObject> List<T> findMembers(T pattern, Connection con) throws SQLException {
    return super.find(pattern, con);
  }

  /** The workflow of the id, null for none. */
  public Workflow load(Long id, Connection con) throws SQLException {
    Workflow pattern = new Workflow();
    pattern.setId(id);
    return findFirst(pattern, con);
  }

  /** The workflows of the organisation with the short name, deleted ones too. */
  public List<Workflow> findByShortName(String shortName, Long orgId, Connection con) throws SQLException {
    Workflow pattern = new Workflow();
    pattern.setShortName(shortName);
    pattern.setOrgId(orgId);
    return find(pattern, con);
  }

  /** Inserts the workflow and sets its new id. */
  public void insert(Workflow workflow, Connection con) throws DatabaseException, WorkflowException, SQLException {
    workflow.insert(con);
  }

  /** Writes the values to the workflows that the example selects; their number. */
  public long update(Workflow values, Workflow example, Connection con)
      throws DatabaseException, WorkflowException, SQLException {
    return values.update(example, con);
  }

  /** Marks the workflow of the organisation as deleted (the row stays). */
  public void delete(Long id, Long orgId, Connection con) throws WorkflowException, SQLException {
    Workflow example = new Workflow();
    example.setId(id);
    example.setOrgId(orgId);
    Workflow values = new Workflow();
    values.setDeleted(Boolean.TRUE);
    try {
      values.update(example, con);
    } catch (DatabaseException e) {
      throw new WorkflowException("Cannot delete the workflow " + id + ": " + e.getMessage(), e);
    }
  }

  // --- signature portal statistics

  /** The number of workflows the example selects. */
  public long countWorkflows(Workflow pattern, Connection con) throws SQLException {
    return find(pattern, con).size();
  }

  // --- the external signer's wizard

  /** True when a step of the template gives access or approves signatures by an OTP by SMS (2). */
  public boolean needsPhoneNumber(Long templateId, Connection con) throws SQLException {
    return !findIds("SELECT a.accessTypeId FROM WorkflowStep s JOIN WorkflStepAccess a ON a.workflowStepId ="
        + " s.workflowStepId WHERE s.workflowId = ? AND a.accessTypeId = 2 UNION SELECT p.accessTypeId FROM"
        + " WorkflowStep s JOIN WorkflSigApproval p ON p.workflowStepId = s.workflowStepId WHERE s.workflowId = ?"
        + " AND p.accessTypeId = 2", con, templateId, templateId).isEmpty();
  }
}
