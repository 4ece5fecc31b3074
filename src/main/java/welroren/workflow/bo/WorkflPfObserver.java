package welroren.workflow.bo;

/**
 * An observer of a portfolio (table WorkflPfObserver): a user, a user group or a directory group,
 * with the columns of a {@link WorkflPfManager}.
 */
public class WorkflPfObserver extends WorkflPfManager {
}
