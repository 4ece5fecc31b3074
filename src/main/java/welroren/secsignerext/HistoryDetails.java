package welroren.secsignerext;

/**
 * The details of a portfolio action that its history row records beside the action (see
 * WorkflowHistoryWriter): changed steps or signers, values or notes.
 */
public interface HistoryDetails {
}
