package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A trusted certification authority (table TrustedCA).
 */
public class TrustedCA extends BusinessObject {

  private String name;

  public void setName(String name) {
    this.name = name;
  }
}
