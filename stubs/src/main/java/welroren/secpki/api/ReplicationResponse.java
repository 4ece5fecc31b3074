package welroren.secpki.api;

/**
 * Stand-in for the PKI API's replication answer (outside this project): the fallback server's
 * status (0 for success) and the queue ID of the request it needs next (null when it names none).
 */
public class ReplicationResponse {

  private final int statusCode;
  private final String statusMsg;
  private final Long nextRequestId;

  ReplicationResponse(int statusCode, String statusMsg, Long nextRequestId) {
    this.statusCode = statusCode;
    this.statusMsg = statusMsg;
    this.nextRequestId = nextRequestId;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusMsg() {
    return statusMsg;
  }

  public Long getNextRequestId() {
    return nextRequestId;
  }
}
