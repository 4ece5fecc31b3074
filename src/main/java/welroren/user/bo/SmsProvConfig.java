package welroren.user.bo;

/**
 * The SMS provider of an organisation (table SmsProvConfig): the sender name or number that its
 * SMS patterns are sent with.
 */
public class SmsProvConfig {

  private String senderNameOrNmbr;

  public String getSenderNameOrNmbr() {
    return senderNameOrNmbr;
  }

  public void setSenderNameOrNmbr(String senderNameOrNmbr) {
    this.senderNameOrNmbr = senderNameOrNmbr;
  }
}
