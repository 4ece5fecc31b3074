package welroren.secsignerext;

/**
 * A PKCS#15 object of a card (a key or certificate), as far as access to it goes: private objects
 * are used only with the verified PIN.
 */
public class PkcObject {

  private final String label;
  private final boolean privateObject;

  public PkcObject(String label, boolean privateObject) {
    this.label = label;
    this.privateObject = privateObject;
  }

  public String getLabel() {
    return label;
  }

  public boolean isPrivate() {
    return privateObject;
  }
}
