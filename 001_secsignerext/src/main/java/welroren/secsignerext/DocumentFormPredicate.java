package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocument;

/**
 * Tells the documents made from web forms.
 */
public final class DocumentFormPredicate {

  private DocumentFormPredicate() {
  }

  /** True for a document made from a form instance. */
  public static boolean isWebForm(WorkflDocument document) {
    return document.getFormInstanceId() != null;
  }
}
