package welroren.secsignerext;

/**
 * Turns the documents to check into the items of the wizard's CheckDocument page.
 */
public final class CheckDocumentMapper {

  private CheckDocumentMapper() {
  }

  /** The item of the document: its name. */
  public static String toItem(CheckDocumentData data) {
    return data.getName();
  }
}
