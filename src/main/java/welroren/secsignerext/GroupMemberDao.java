package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflowHistory;

/**
 * Stores the history rows of portfolio actions (table WorkflowHistory) and finds the group member
 * who processed a step.
 */
public class GroupMemberDao extends BusinessObjectDao {

  public GroupMemberDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Inserts the history row and sets its new id. */
  public void insert(WorkflowHistory history, Connection con) throws WorkflowException, SQLException {
    try {
      history.insert(con);
    } catch (DatabaseException e) {
      throw new WorkflowException(e.getMessage(), e);
    }
  }

  // --- portfolio lists and mails

  /** The user who processed the portfolio's step (the group member who signed), null for none. */
  public Long findSignerUserId(Long portfolioId, Long stepId, Connection con) throws SQLException {
    return DbQuery.first(con, "SELECT processedByUserIdId FROM WorkflPfStep WHERE workflPortfolioId = ?"
        + " AND workflPfStepId = ?", rs -> (Long) rs.getObject(1), portfolioId, stepId);
  }

  // --- signature portal statistics

  /** The history rows of the portfolios with the events (action ids) by portfolio id. */
  public Map<Long, List<WorkflowHistory>> findHistoryByPortfolioIds(List<Long> portfolioIds, int[] eventCodes,
      Connection con) throws SQLException {
    WorkflowHistory pattern = new WorkflowHistory();
    try {
      pattern.addCondition("portfolioId", BusinessObject.IN, portfolioIds);
      pattern.addCondition("actionId", BusinessObject.IN,
          Arrays.stream(eventCodes).mapToObj(Long::valueOf).collect(Collectors.toList()));
    } catch (DatabaseException e) {
      throw new SQLException(e.getMessage(), e);
    }
    Map<Long, List<WorkflowHistory>> history = new HashMap<>();
    for (WorkflowHistory row : find(pattern, con)) {
      history.computeIfAbsent(row.getPortfolioId(), id -> new ArrayList<>()).add(row);
    }
    return history;
  }
}
