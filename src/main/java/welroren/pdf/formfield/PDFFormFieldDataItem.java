package welroren.pdf.formfield;

/**
 * A value to fill into the form field of the name before a PDF document is signed.
 */
public class PDFFormFieldDataItem {

  private final String name;
  private final String value;

  public PDFFormFieldDataItem(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
