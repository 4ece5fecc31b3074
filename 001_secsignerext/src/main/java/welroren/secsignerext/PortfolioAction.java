package welroren.secsignerext;

/**
 * An action on a portfolio: the id of the action (the status it sets) and the comment given with
 * it.
 */
public class PortfolioAction {

  private final int actionId;
  private final String comment;

  public PortfolioAction(int actionId, String comment) {
    this.actionId = actionId;
    this.comment = comment;
  }

  public int getActionId() {
    return actionId;
  }

  /** The comment given with the action, null for none. */
  public String getComment() {
    return comment;
  }
}
