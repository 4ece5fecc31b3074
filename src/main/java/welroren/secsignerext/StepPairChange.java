/*
 * Holds a pair of workflow steps as a history detail, both fixed at construction and returned as
 * given, with null accepted for either.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfStep;

/**
 * History detail: a step before and after a change.
 */
public class StepPairChange implements HistoryDetails {

  private final WorkflPfStep first;
  private final WorkflPfStep second;

  public StepPairChange(WorkflPfStep first, WorkflPfStep second) {
    this.first = first;
    this.second = second;
  }

  public WorkflPfStep getFirst() {
    return first;
  }

  public WorkflPfStep getSecond() {
    return second;
  }
}
