package welroren.secsignerext;

import java.util.Map;

/**
 * The texts of a mail group in one language (a row of table EMailGroupText): whether the header
 * is shown, salutation, closing, footer text and footer links.
 */
class EmailContent {

  private final Map<String, String> texts;

  /** @param texts the row's values by upper-case column name */
  EmailContent(Map<String, String> texts) {
    this.texts = texts;
  }

  Boolean isHeaderEnabled() {
    return Boolean.valueOf(texts.get("HEADERENABLED"));
  }

  String getSalutation() {
    return texts.get("SALUTATION");
  }

  String getClosing() {
    return texts.get("CLOSING");
  }

  String getFooterText() {
    return texts.get("FOOTERTEXT");
  }

  String getLink1Text() {
    return texts.get("LINK1TEXT");
  }

  String getLink1Url() {
    return texts.get("LINK1URL");
  }

  String getLink2Text() {
    return texts.get("LINK2TEXT");
  }

  String getLink2Url() {
    return texts.get("LINK2URL");
  }

  String getLink3Text() {
    return texts.get("LINK3TEXT");
  }
}
