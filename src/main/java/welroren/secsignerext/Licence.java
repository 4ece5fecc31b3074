package welroren.secsignerext;

import java.io.File;

/**
 * The licence: the file that the setting "license.file" names. A licence file is valid only with
 * the licensor's signature, and this build holds no licensor key to check one; so a licence file
 * is refused and, as without one, no licence is set and every licensed option is off.
 */
public class Licence {

  Licence(String fileName) {
    if (fileName == null) {
      Log.info("No licence file is set (license.file): the licensed options are off.");
    } else if (!new File(fileName).isFile()) {
      Log.error("The licence file '" + fileName + "' does not exist: the licensed options are off.");
    } else {
      Log.error("The licence file '" + fileName + "' is refused: its signature cannot be checked without the"
          + " licensor's key, which this build does not hold. The licensed options are off.");
    }
  }

  /** True when a licence is installed. */
  public boolean isSet() {
    return false;
  }

  /** Whether the server may act as OpenID Connect identity provider. */
  public boolean isOidcIdpEnabled() {
    return false;
  }

  /** Whether the mobile app may authenticate over HTTP. */
  public boolean isMobileAuthEnabled() {
    return false;
  }

  /** Whether TIFF documents may get embedded signatures (desktop signer). */
  public boolean isTiffSignatureEnabled() {
    return false;
  }
}
