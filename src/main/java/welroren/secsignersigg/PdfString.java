package welroren.secsignersigg;

/**
 * A string of a PDF document as text.
 */
public class PdfString {

  private final String text;

  public PdfString(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  /** The text of a PDF string, else the value as text; null for null. */
  public static String toText(Object value) {
    return value instanceof PdfString ? ((PdfString) value).getText() : value == null ? null : value.toString();
  }
}
