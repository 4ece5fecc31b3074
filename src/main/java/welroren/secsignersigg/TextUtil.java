package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * Normalises texts for display.
 */
public final class TextUtil {

  private TextUtil() {
  }

  /** The UTF-8 text without byte order mark and with line feeds as line ends (kept as they are if keepLineEnds). */
  public static byte[] normalize(byte[] text, boolean keepLineEnds) {
    String s = new String(text, StandardCharsets.UTF_8);
    if (s.startsWith("\ufeff")) {
      s = s.substring(1);
    }
    return (keepLineEnds ? s : s.replace("\r\n", "\n").replace('\r', '\n')).getBytes(StandardCharsets.UTF_8);
  }
}
