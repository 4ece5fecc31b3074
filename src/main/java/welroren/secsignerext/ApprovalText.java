package welroren.secsignerext;

/**
 * The names of the approval types of portfolios (4: invalidation).
 */
public final class ApprovalText {

  private ApprovalText() {
  }

  public static String getName(int approvalId) {
    return approvalId == 4 ? "invalidation" : "#" + approvalId;
  }
}
