package welroren.secsignerext;

/**
 * A PIN with retry counters, unblocked with its PUK.
 */
public interface BlockableSecret {

  boolean isAuthBlocked() throws CardStatusException, WorkflowException;

  /** Whether the PUK is blocked. */
  boolean isSecondaryBlocked() throws CardStatusException, WorkflowException;

  int getRemainingRetries() throws CardStatusException, WorkflowException;

  int getMaxRetries();

  /** The tries left for the PUK. */
  int getRemainingUnblockTries() throws CardStatusException, WorkflowException;

  boolean isUnblockable() throws CardStatusException, WorkflowException;

  boolean supportsUnblock();
}
