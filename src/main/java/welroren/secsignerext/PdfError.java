package welroren.secsignerext;

/**
 * What the check of a PDF document ({@link PdfDocument#validate}) found wrong.
 */
public class PdfError {

  private final String description;

  public PdfError(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
