package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a card session keeps for its cards while it lasts: the PINs entered, by a key of the card.
 */
public class StorageOptions {

  private final Map<String, String> pins = new ConcurrentHashMap<>();

  /** The PIN kept under the key; null when none is. */
  public String loadPin(String key) {
    return pins.get(key);
  }

  public void storePin(String key, String pin) {
    pins.put(key, pin);
  }

  public void clearPin(String key) {
    pins.remove(key);
  }
}
