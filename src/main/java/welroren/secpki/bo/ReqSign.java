package welroren.secpki.bo;

/**
 * A request to sign documents: with an uploaded soft key (an encrypted PKCS#12 file and its
 * password) or else with the signing identity of the user, waiting for the card and PIN as long as
 * set.
 */
public class ReqSign {

  private boolean waitForCardAndPin;
  private int waitForCardAndPinTimeoutSeconds;
  private byte[] encryptedSoftkey;
  private String softkeyPassword;
  private int userId;
  private DocumentSig[] documentSig;

  public void setWaitForCardAndPin(boolean waitForCardAndPin) {
    this.waitForCardAndPin = waitForCardAndPin;
  }

  public void setWaitForCardAndPinTimeoutSeconds(int seconds) {
    this.waitForCardAndPinTimeoutSeconds = seconds;
  }

  public byte[] getEncryptedSoftkey() {
    return encryptedSoftkey;
  }

  public void setEncryptedSoftkey(byte[] encryptedSoftkey) {
    this.encryptedSoftkey = encryptedSoftkey;
  }

  public String getSoftkeyPassword() {
    return softkeyPassword;
  }

  public void setSoftkeyPassword(String softkeyPassword) {
    this.softkeyPassword = softkeyPassword;
  }

  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public DocumentSig[] getDocumentSig() {
    return documentSig;
  }

  public void setDocumentSig(DocumentSig[] documentSig) {
    this.documentSig = documentSig;
  }
}
