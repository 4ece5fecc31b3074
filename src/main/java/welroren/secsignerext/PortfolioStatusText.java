package welroren.secsignerext;

import java.util.Set;

/**
 * What the status codes of portfolios (also the ids of the actions that set them) mean, and the
 * state of a portfolio that each status gives: created (1), in progress (2), finished (3),
 * cancelled (4), error (5), deleted (6).
 */
public final class PortfolioStatusText {

  /** Finished: 3 and 11. */
  private static final Set<Integer> FINISHED = Set.of(3, 11);
  /** Cancelled: 4, 19 and 33. */
  private static final Set<Integer> CANCELLED = Set.of(4, 19, 33);
  /** Actions whose history records the documents: started (2), finished (3, 11), signed (42). */
  private static final Set<Integer> DOCUMENT_HISTORY = Set.of(2, 3, 11, 42);

  private PortfolioStatusText() {
  }

  public static boolean isFinishedOrCanceled(int status) {
    return FINISHED.contains(status) || CANCELLED.contains(status);
  }

  /** True for the actions whose history row gets one row per document. */
  public static boolean hasDocumentHistory(int actionId) {
    return DOCUMENT_HISTORY.contains(actionId);
  }

  // --- portfolio lists and mails

  public static final int STATE_CREATED = 1;
  public static final int STATE_IN_PROGRESS = 2;
  public static final int STATE_FINISHED = 3;
  public static final int STATE_CANCELLED = 4;
  public static final int STATE_ERROR = 5;
  public static final int STATE_DELETED = 6;

  /** The states of portfolios that signers may act on. */
  public static final Integer[] ACTIVE_STATES = {STATE_IN_PROGRESS};

  /** Errors: 5, 9, 25 and 41 (8 is deleted). */
  private static final Set<Integer> ERROR = Set.of(5, 9, 25, 41);

  /** The state of a portfolio in the status. */
  public static int toPortfolioState(int status) {
    if (status == 1) {
      return STATE_CREATED;
    } else if (FINISHED.contains(status)) {
      return STATE_FINISHED;
    } else if (CANCELLED.contains(status)) {
      return STATE_CANCELLED;
    } else if (ERROR.contains(status)) {
      return STATE_ERROR;
    } else if (status == 8) {
      return STATE_DELETED;
    }
    return STATE_IN_PROGRESS;
  }

  /** True for the states of a portfolio that has ended: finished, cancelled, error, deleted. */
  public static boolean isFinishedState(int state) {
    return state != STATE_CREATED && state != STATE_IN_PROGRESS;
  }

  /** True for a status of a portfolio that has ended; false for none. */
  public static boolean isClosedStatus(Integer status) {
    return status != null && isFinishedState(toPortfolioState(status));
  }

  /** True for a status in which no one can sign yet: created, not started (1). */
  public static boolean isUnsignableStatus(int status) {
    return status == 1;
  }

  /** The status as the log shows it. */
  public static String getName(int status) {
    return "#" + status;
  }

  // --- the external signer's wizard

  /** True for a finished status: 3 and 11. */
  public static boolean isFinishedStatus(int status) {
    return FINISHED.contains(status);
  }
}
