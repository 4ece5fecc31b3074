package welroren.secsignerext;

/**
 * The texts of step actions and approval types in a language, as the organisation's texts give
 * them (OrgText keys WORKFLOW_ACTION_&lt;id&gt; and WORKFLOW_APPROVAL_&lt;id&gt;), else their names.
 */
public final class ActionText {

  private ActionText() {
  }

  public static String getActionText(int actionId, String languageCode, Long orgId) {
    String key = "WORKFLOW_ACTION_" + actionId;
    String text = RequestContext.getInstance().getTextProvider(orgId).getText(key, languageCode);
    return key.equals(text) ? ActionCodeResolver.actionName(actionId) : text;
  }

  public static String getApprovalText(int approvalId, String languageCode, Long orgId) {
    String key = "WORKFLOW_APPROVAL_" + approvalId;
    String text = RequestContext.getInstance().getTextProvider(orgId).getText(key, languageCode);
    return key.equals(text) ? ApprovalText.getName(approvalId) : text;
  }
}
