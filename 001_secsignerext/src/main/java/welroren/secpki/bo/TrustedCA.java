package welroren.secpki.bo;

import welroren.secsignersigg.Criteria;

/**
 * A trusted certification authority (table TrustedCA).
 */
public class TrustedCA extends Criteria {

  public TrustedCA() {
    super("TrustedCA");
  }

  public void setName(String name) {
    set("Name", name);
  }
}
