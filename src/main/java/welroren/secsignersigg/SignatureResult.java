package welroren.secsignersigg;

import welroren.secpki.bo.DocumentSig;

/**
 * The outcome of a signing request: the status (0 for success) with its message and the signed
 * documents.
 */
public class SignatureResult {

  private final int statusCode;
  private final String statusMsg;
  private final DocumentSig[] signedDocumentSigs;

  public SignatureResult(int statusCode, String statusMsg, DocumentSig[] signedDocumentSigs) {
    this.statusCode = statusCode;
    this.statusMsg = statusMsg;
    this.signedDocumentSigs = signedDocumentSigs;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusMsg() {
    return statusMsg;
  }

  public DocumentSig[] getSignedDocumentSigs() {
    return signedDocumentSigs;
  }
}
