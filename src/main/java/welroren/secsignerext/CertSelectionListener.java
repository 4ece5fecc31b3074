package welroren.secsignerext;

/**
 * Hears what the user chose in the dialog of the certificates to sign with.
 */
public interface CertSelectionListener {

  void onCertSelection(CertSelection selectedCert);

  /** The user cancelled the signature process. */
  void onCancel();
}
