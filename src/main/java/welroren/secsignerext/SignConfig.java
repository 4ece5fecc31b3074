package welroren.secsignerext;

import welroren.common.GeneralOptions;

/**
 * The configuration of a sign unit: its general options, the icon of its visible PDF signatures
 * and where its notifications go (the log: the desktop signer sends no mail).
 */
public class SignConfig {

  private final GeneralOptions generalOptions;
  private final byte[] signerIcon;

  /**
   * @param signerIcon the image (PNG, JPEG) of the visible PDF signatures that name none; null: none
   */
  public SignConfig(GeneralOptions generalOptions, byte[] signerIcon) {
    this.generalOptions = generalOptions;
    this.signerIcon = signerIcon;
  }

  /** Whether the licence allows TIFF documents with embedded signatures; none is installed here. */
  public static boolean isTiffLicensed() {
    return new Licence(System.getProperty("license.file")).isTiffSignatureEnabled();
  }

  public GeneralOptions getGeneralOptions() {
    return generalOptions;
  }

  public byte[] getSignerIcon() {
    return signerIcon;
  }

  /** Tells the operator about the sign unit. */
  public void sendNotification(String message) {
    Log.warn("Sign unit notification: " + message);
  }
}
