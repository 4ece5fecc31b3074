package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.workflow.bo.Workflow;

/**
 * The workflows (templates) read, by organisation (account) and id, kept until a write of the
 * organisation's workflows invalidates them.
 */
public class WorkflowCache {

  private final Map<Long, Map<Long, Workflow>> accounts = new ConcurrentHashMap<>();

  /** The workflow kept, null for none. */
  public Workflow get(Long accountId, Long id) {
    Map<Long, Workflow> workflows = accounts.get(accountId);
    return workflows == null ? null : workflows.get(id);
  }

  public void put(Long accountId, Workflow workflow) {
    accounts.computeIfAbsent(accountId, account -> new ConcurrentHashMap<>()).put(workflow.getId(), workflow);
  }

  /** Drops the workflows kept of the organisation. */
  public void invalidate(Long accountId) {
    accounts.remove(accountId);
  }
}
