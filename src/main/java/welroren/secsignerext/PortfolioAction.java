package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * An action on a portfolio: the id of the action (the status it sets) and the comment given with
 * it (the reason of a decline, a withdrawal or an invalidation), and the name of the signer who
 * gave it.
 */
public class PortfolioAction {

  private final int actionId;
  private final String comment;
  private String signerName;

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

  // --- portfolio lists and mails

  /** The status the action sets. */
  public int getStatusId() {
    return actionId;
  }

  /** True for an action of the step's user; an error status is not one. */
  public boolean isUserBound() {
    return PortfolioStatusText.toPortfolioState(actionId) != PortfolioStatusText.STATE_ERROR;
  }

  public boolean hasReason() {
    return !StringUtil.isEmpty(comment);
  }

  public String getReason() {
    return comment;
  }

  /** The name of the signer who gave the reason, null for none. */
  public String getSignerName() {
    return signerName;
  }

  public void setSignerName(String signerName) {
    this.signerName = signerName;
  }

  // --- refusal and invalidation

  /** The action that sets the portfolio's status, without comment. */
  public static PortfolioAction forStatus(WorkflPortfolio portfolio, int statusId) {
    return new PortfolioAction(statusId, null);
  }

  /**
   * Attaches who took the action (see DocumentAttachments#forUser): the name of the signer that
   * the mails give with the reason.
   */
  public void setAttachments(String signerName) {
    this.signerName = signerName;
  }
}
