package welroren.secsignerext;

import welroren.forms.bo.FormInstance;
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

  // --- the external signer's wizard

  /** True for a form instance made from a form. */
  public static boolean isForm(FormInstance form) {
    return form.getFormId() != null;
  }

  /** True for a form instance filled into a document of the portfolio. */
  public static boolean isDocumentForm(FormInstance form) {
    return form.getDocumentId() != null;
  }
}
