package welroren.secsignerext;

import java.util.Set;

/**
 * What the status codes of portfolios (also the ids of the actions that set them) mean.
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
}
