package welroren.secsignerext;

/**
 * A sign request queue in a sign unit's work list, with the passes it took so far.
 */
public class QueuedRequest {

  private final SignRequestQueue requestQueue;
  private int attempts;

  public QueuedRequest(SignRequestQueue requestQueue) {
    this.requestQueue = requestQueue;
  }

  public SignRequestQueue getRequestQueue() {
    return requestQueue;
  }

  /** Whether the queue was put back before, so its requests are asked for again. */
  public boolean isRetry() {
    return attempts > 0;
  }

  public void incrementAttempts() {
    attempts++;
  }
}
