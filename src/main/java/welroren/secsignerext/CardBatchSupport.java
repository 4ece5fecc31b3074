package welroren.secsignerext;

/**
 * A card (or service) that signs a batch of sign requests in one call.
 */
public interface CardBatchSupport {

  void signBatch(SignRequest[] requests) throws CardStatusException, WorkflowException;
}
