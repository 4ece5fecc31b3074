package welroren.secsignerext;

/**
 * Where a mail group's logo goes: placement 1 at the top of the mail, 2 at the bottom (else no
 * logo); position 1 left, 2 centre, 3 right.
 */
final class LogoPlacement {

  private LogoPlacement() {
  }

  static boolean isTop(Long placement) {
    return placement != null && placement == 1;
  }

  static boolean isBottom(Long placement) {
    return placement != null && placement == 2;
  }

  /** The horizontal CSS background position of the logo; centre when none is set. */
  static String backgroundPosition(Long position) {
    if (position != null && position == 1) {
      return "left";
    }
    return position != null && position == 3 ? "right" : "center";
  }
}
