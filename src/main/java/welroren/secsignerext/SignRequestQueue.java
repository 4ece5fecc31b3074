package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Sign requests to be signed in order by a threaded sign unit ({@link SignUnit#enqueue}). A request
 * leaves the queue completed (signed, or failed for good); one put back is taken again first.
 */
public class SignRequestQueue {

  private final LinkedList<SignRequest> pending = new LinkedList<>();
  private final List<SignRequest> completed = new ArrayList<>();
  private final List<SignException> failures = new ArrayList<>();
  private final long waitTime;

  /**
   * @param waitTime milliseconds the sign unit waits for being ready to sign; negative: it gives up at
   *        once
   */
  public SignRequestQueue(List<SignRequest> requests, long waitTime) {
    pending.addAll(requests);
    this.waitTime = waitTime;
  }

  /**
   * The next request to sign.
   *
   * @param retry whether the queue comes back after a pass that left requests
   * @throws NoSuchElementException when there is none left
   */
  public synchronized SignRequest nextRequest(SignUnit unit, boolean retry) {
    return pending.removeFirst();
  }

  /** Puts the request back, to be taken first again. */
  public synchronized void requeueRequest(SignRequest request) {
    pending.addFirst(request);
  }

  /** A request failed; with last true the queue gives up its other requests too. */
  public synchronized void failRequest(SignException failure, boolean last) {
    failures.add(failure);
    if (last) {
      pending.clear();
    }
  }

  public synchronized void completeRequest(SignRequest request) {
    completed.add(request);
    notifyAll();
  }

  public synchronized boolean isEmpty() {
    return pending.isEmpty();
  }

  public long getWaitTime() {
    return waitTime;
  }

  /** The requests completed so far, in the order they were. */
  public synchronized List<SignRequest> getCompleted() {
    return new ArrayList<>(completed);
  }

  /** The failures so far. */
  public synchronized List<SignException> getFailures() {
    return new ArrayList<>(failures);
  }
}
