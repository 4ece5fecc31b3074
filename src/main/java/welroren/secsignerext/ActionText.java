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

  // --- the external signer's wizard

  /** The text of the access type (1 none, 2 OTP by SMS, 3 OTP by e-mail, 6 and 7 eID) in the language. */
  public static String formatAccessType(int accessTypeId, String languageCode, Long orgId) {
    String key = "WORKFLOW_ACCESS_" + accessTypeId;
    String text = RequestContext.getInstance().getTextProvider(orgId).getText(key, languageCode);
    return !key.equals(text) ? text : accessTypeId == 1 ? "none" : accessTypeId == 2 ? "SMS OTP"
        : accessTypeId == 3 ? "e-mail OTP" : accessTypeId == 6 || accessTypeId == 7 ? "eID" : "#" + accessTypeId;
  }

  /** The name of the day (1 Monday to 7 Sunday) in the language, else in the second one (codes). */
  public static String formatWeekday(int day, String languageCode, String otherLanguageCode) {
    String language = languageCode != null ? languageCode : otherLanguageCode;
    return java.time.DayOfWeek.of(day).getDisplayName(java.time.format.TextStyle.FULL,
        java.util.Locale.forLanguageTag(language == null ? "en" : language));
  }
}
