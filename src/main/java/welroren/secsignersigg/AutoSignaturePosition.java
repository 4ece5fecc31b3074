package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

/**
 * A place for a signature or seal that a marker in the text of a PDF page asks for: the marker's
 * name and occurrence, the page (from 0), the marker's bounds in points from the bottom of the
 * page, the text before it on its line, and whether it asks for a seal.
 */
public class AutoSignaturePosition {

  private final String name;
  private final int index;
  private final int page;
  private final Rectangle2D bounds;
  private final float pageHeight;
  private final String teaserText;
  private final boolean autoSeal;

  public AutoSignaturePosition(String name, int index, int page, Rectangle2D bounds, float pageHeight,
      String teaserText, boolean autoSeal) {
    this.name = name;
    this.index = index;
    this.page = page;
    this.bounds = bounds;
    this.pageHeight = pageHeight;
    this.teaserText = teaserText;
    this.autoSeal = autoSeal;
  }

  public String getName() {
    return name;
  }

  public int getIndex() {
    return index;
  }

  public int getPage() {
    return page;
  }

  public Rectangle2D getBounds() {
    return bounds;
  }

  public float getPageHeight() {
    return pageHeight;
  }

  public String getTeaserText() {
    return teaserText;
  }

  public boolean isAutoSeal() {
    return autoSeal;
  }

  /** The workflow action type the marker asks for; the markers name none. */
  public Long getActionTypeId() {
    return null;
  }
}
