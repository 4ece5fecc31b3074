package welroren.secsignerext;

import java.util.Map;

/**
 * The placeholders that every mail's footer may use, with their texts.
 */
final class EMailFooterTemplate {

  private static final Map<String, String> FOOTER =
      Map.of("%EMAIL_FOOTER%", "This e-mail was sent automatically. Please do not reply to it.");

  private EMailFooterTemplate() {
  }

  static Map<String, String> getFooter() {
    return FOOTER;
  }
}
