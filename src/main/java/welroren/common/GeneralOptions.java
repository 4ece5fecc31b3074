package welroren.common;

import java.util.Properties;

/**
 * The general settings of a signer, by name from properties: whether CMS signatures name the S/MIME
 * capabilities and the decryption certificate ("pkcs7SmimeCap", default false), whether the reader's
 * PIN pad is used ("usePinpad", true), the warning after a wrong PIN ("falsePinWarning") and whether
 * the card's authentication and decryption certificates are read too
 * ("checkNonSignatureCertificates", true).
 */
public class GeneralOptions {

  private final Properties settings;

  public GeneralOptions(Properties settings) {
    this.settings = settings;
  }

  public boolean isPkcs7SmimeCap() {
    return Boolean.parseBoolean(settings.getProperty("pkcs7SmimeCap", "false"));
  }

  public boolean isUsePinpad() {
    return Boolean.parseBoolean(settings.getProperty("usePinpad", "true"));
  }

  /** The warning after a wrong PIN; the default when none is set. */
  public String getFalsePinWarning(String defaultWarning) {
    return settings.getProperty("falsePinWarning", defaultWarning);
  }

  public boolean isCheckNonSignatureCertificatesForSigning() {
    return Boolean.parseBoolean(settings.getProperty("checkNonSignatureCertificates", "true"));
  }
}
