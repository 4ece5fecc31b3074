package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A mail inbox (table EmailInbox): the address at which a workflow template receives mails.
 */
public class EmailInbox extends BusinessObject {

  private String address;

  public void setAddress(String address) {
    this.address = address;
  }
}
