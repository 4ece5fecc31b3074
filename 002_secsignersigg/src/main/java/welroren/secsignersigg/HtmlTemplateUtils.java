package welroren.secsignersigg;

import welroren.secsignerext.StringUtil;

/**
 * The string helpers of this package's handlers; they are {@link StringUtil}'s.
 */
public class HtmlTemplateUtils extends StringUtil {
}
