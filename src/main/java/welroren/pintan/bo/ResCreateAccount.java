package welroren.pintan.bo;

import welroren.secsignerext.DeleteUserIdResponse;

/**
 * The answer to a {@link ReqCreateAccount}: the status (0 done) and the PIN account created.
 */
public class ResCreateAccount extends DeleteUserIdResponse {

  private final Pin pin;

  public ResCreateAccount(int statusCode, String statusMsg, Pin pin) {
    super(statusCode, statusMsg);
    this.pin = pin;
  }

  public Pin getPin() {
    return pin;
  }
}
