package welroren.secsignerext;

import java.util.Map;

/**
 * The support contact that a mail group names in one language (columns Support* of table
 * EMailGroupText).
 */
public class EmailSupportInfo {

  private final Map<String, String> texts;

  /** @param texts the group's text row by upper-case column name */
  EmailSupportInfo(Map<String, String> texts) {
    this.texts = texts;
  }

  public String getWebsiteUrl() {
    return texts.get("SUPPORTWEBSITEURL");
  }

  public String getWebsiteName() {
    return texts.get("SUPPORTWEBSITENAME");
  }

  public String getEmailAddress() {
    return texts.get("SUPPORTEMAILADDRESS");
  }

  public String getPhrase() {
    return texts.get("SUPPORTPHRASE");
  }
}
