package welroren.secsignerext;

/**
 * History detail: the step reference of a step changed from one step id to another.
 */
public class StepRefChange implements HistoryDetails {

  private final Long oldStepId;
  private final Long newStepId;

  public StepRefChange(Long oldStepId, Long newStepId) {
    this.oldStepId = oldStepId;
    this.newStepId = newStepId;
  }

  public Long getOldStepId() {
    return oldStepId;
  }

  public Long getNewStepId() {
    return newStepId;
  }
}
