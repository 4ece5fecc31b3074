package welroren.secsignersigg;

import java.awt.Color;

/**
 * Colours from their settings.
 */
public final class ColorUtil {

  private ColorUtil() {
  }

  /** The colour of "#rrggbb" (or another number Color.decode reads). */
  public static Color toColor(String value) {
    return Color.decode(value);
  }
}
