package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * The attribute certificates a verification may consult, and the {@link KeyUsageFlags} of keys.
 */
public class AttributeCertStore {

  private final Map<CertKeyQuery, Integer> keyFlags = new HashMap<>();

  /** The flags of the key; null when the store knows none. */
  public Integer lookup(CertKeyQuery query) {
    return keyFlags.get(query);
  }
}
