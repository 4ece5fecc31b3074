package welroren.secsignerext;

/**
 * The answer to a request on user accounts: its status (0 done) and a message.
 */
public class DeleteUserIdResponse {

  private final int statusCode;
  private final String statusMsg;

  public DeleteUserIdResponse(int statusCode, String statusMsg) {
    this.statusCode = statusCode;
    this.statusMsg = statusMsg;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusMsg() {
    return statusMsg;
  }
}
