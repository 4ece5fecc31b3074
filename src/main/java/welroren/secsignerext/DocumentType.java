package welroren.secsignerext;

import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of files a workflow mail carries (see WflEmailHistory).
 */
public enum DocumentType {
  DOCUMENT, SIGNATURE, REPORT, PROTOCOL, WEB_FORM;

  /** The kinds whose files are portfolio documents, recorded with the document's id. */
  public static Set<DocumentType> withIds() {
    return EnumSet.of(DOCUMENT, SIGNATURE, WEB_FORM);
  }
}
