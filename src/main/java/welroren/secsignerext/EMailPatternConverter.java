package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import welroren.bo.EMailPattern;

/**
 * The registry of the mail pattern types (which are sent as SMS or push notification instead of
 * e-mail, which show a button in the header) and the default patterns shipped in the resource
 * mail/email-patterns.properties ("&lt;type&gt;.&lt;language code&gt;.subject" and ".message").
 */
public final class EMailPatternConverter {

  /** The pattern types sent as SMS. */
  private static final Set<Integer> SMS_TYPES = Set.of(2);
  /** The pattern types sent as push notification. */
  private static final Set<Integer> PUSH_TYPES = Set.of(3);
  /** The pattern types whose new-format mail shows a button in the header; none so far. */
  private static final Set<Integer> BUTTON_TYPES = Set.of();

  private EMailPatternConverter() {
  }

  public static boolean isSmsPattern(Integer typeId) {
    return SMS_TYPES.contains(typeId);
  }

  public static boolean isPushNotificationPattern(Integer typeId) {
    return PUSH_TYPES.contains(typeId);
  }

  static boolean hasButton(Integer typeId) {
    return BUTTON_TYPES.contains(typeId);
  }

  /** The group that holds the organisation's patterns of the type (the lowest id); null for none. */
  public static Long getDefaultGroupId(int typeId, Long orgId, Connection con) throws WorkflowException {
    try {
      return DbQuery.first(con, "SELECT MIN(EMailGroupId) FROM EMailPattern WHERE TypeId = ? AND OrgId = ?",
          rs -> (Long) rs.getObject(1), typeId, orgId);
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the mail group of pattern type " + typeId + ": " + e.getMessage(), e);
    }
  }

  /** The pattern as the template admin presents it: a copy of its values. */
  public static EMailTemplateData toTemplateData(EMailPattern pattern) {
    EMailTemplateData data = new EMailTemplateData();
    IdProfileMerger.copyFields(pattern, data, new String[0]);
    data.setId(pattern.getId());
    return data;
  }

  /**
   * The shipped default pattern of the type in the language, for the group and organisation (new
   * format); an empty list when none ships.
   */
  public static List<EMailPattern> loadDefaultPatterns(Integer typeId, int languageId, Long groupId, Long orgId,
      Connection con) {
    Properties defaults = new Properties();
    try (InputStream in = EMailPatternConverter.class.getResourceAsStream("/mail/email-patterns.properties")) {
      defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.error("Cannot read the default mail patterns: " + e.getMessage());
    }
    String key = typeId + "." + LanguageCodes.getCode(languageId) + ".";
    List<EMailPattern> patterns = new ArrayList<>();
    if (defaults.containsKey(key + "subject")) {
      EMailPattern p = new EMailPattern();
      p.setTypeId(typeId);
      p.setLanguageId((long) languageId);
      p.setEMailGroupId(groupId);
      p.setOrgId(orgId);
      p.setSubject(defaults.getProperty(key + "subject"));
      p.setMessage(defaults.getProperty(key + "message", "").getBytes(StandardCharsets.UTF_8));
      p.setNewFormat(true);
      patterns.add(p);
    }
    return patterns;
  }
}
