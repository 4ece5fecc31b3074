package welroren.secsignersigg;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * A rectangle on a PDF page in points: x and y of the lower left corner, width and height.
 */
public class Rect {

  public final float x;
  public final float y;
  public final float width;
  public final float height;

  public Rect(PDRectangle rect) {
    x = rect.getLowerLeftX();
    y = rect.getLowerLeftY();
    width = rect.getWidth();
    height = rect.getHeight();
  }

  /** The corners: lower left x and y, upper right x and y. */
  public float[] toArray() {
    return new float[] {x, y, x + width, y + height};
  }
}
