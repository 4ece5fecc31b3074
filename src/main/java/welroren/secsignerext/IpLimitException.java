package welroren.secsignerext;

/**
 * Refuses a download through a shared access link that has been used from too many client
 * addresses today.
 */
public class IpLimitException extends WorkflowException {

  private static final long serialVersionUID = 1L;

  private final int maxDownloadsPerIp;

  public IpLimitException(String message, int errorCode, int maxDownloadsPerIp) {
    super(message, errorCode);
    this.maxDownloadsPerIp = maxDownloadsPerIp;
  }

  /** The number of addresses a link may be used from per day. */
  public int getMaxDownloadsPerIp() {
    return maxDownloadsPerIp;
  }
}
