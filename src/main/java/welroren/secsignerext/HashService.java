package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocument;

/**
 * Hashes documents for the history.
 */
public class HashService {

  /** A SHA-256 digest fed with the document's bytes (none for a document without bytes). */
  public Sha256Digest computeHash(WorkflDocument document) {
    Sha256Digest digest = new Sha256Digest();
    if (document.getDocumentBytes() != null) {
      digest.update(document.getDocumentBytes());
    }
    return digest;
  }
}
