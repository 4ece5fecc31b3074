package welroren.secsignerext;

/**
 * The server's licence. No licence file is read yet, so no licence is set and every licensed
 * option is off.
 */
public class Licence {

  /** True when a licence is installed. */
  public boolean isSet() {
    return false;
  }
}
