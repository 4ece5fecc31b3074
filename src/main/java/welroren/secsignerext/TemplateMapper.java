package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The maps that the template admin answers with and fills its pages from: a mail pattern's values
 * and the texts of its group.
 */
public final class TemplateMapper {

  private TemplateMapper() {
  }

  /**
   * The pattern's type (under the name of its request parameter, emailpttrntypeid), group,
   * description and multipart flag.
   */
  public static Map<String, Object> toTemplateMap(EMailTemplateData pattern) {
    Map<String, Object> map = new HashMap<>();
    map.put("emailpttrntypeid", pattern.getTypeId());
    map.put("emailgroupid", pattern.getEMailGroupId());
    map.put("description", pattern.getDescription());
    map.put("multipartalternative", pattern.getMultipartAlternative());
    return map;
  }

  /** The group's texts (see {@link EMailGroupRepository#getEMailTheme}) by lower-case name. */
  public static Map<String, Object> toThemeMap(Map<String, String> theme) {
    Map<String, Object> map = new HashMap<>();
    theme.forEach((name, text) -> map.put(name.toLowerCase(Locale.ROOT), text));
    return map;
  }
}
