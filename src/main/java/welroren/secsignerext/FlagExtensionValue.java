package welroren.secsignerext;

/**
 * A BOOLEAN extension value, e.g. the liability limitation flag.
 */
public class FlagExtensionValue extends ExtensionValue {

  private final boolean set;

  FlagExtensionValue(boolean set) {
    super(String.valueOf(set));
    this.set = set;
  }

  public boolean isSet() {
    return set;
  }
}
