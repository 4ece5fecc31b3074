package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.EMailGroup;

/**
 * Loads the texts of a mail group for the HTML renderer.
 */
final class EmailContentLoader {

  private EmailContentLoader() {
  }

  /**
   * The group's texts in the language, else in English, else none.
   *
   * @throws ApiException if they cannot be read
   */
  static EmailContent load(EMailGroup group, String languageCode, Long orgId, RequestContext rc, Connection con)
      throws ApiException {
    try {
      return new EmailContent(EMailGroupRepository.findTexts(group.getId(), languageCode, con));
    } catch (SQLException e) {
      throw new ApiException("Cannot read the texts of mail group " + group.getId() + " of org " + orgId + ": "
          + e.getMessage(), 500, e);
    }
  }
}
