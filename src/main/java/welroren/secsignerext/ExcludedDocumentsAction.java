package welroren.secsignerext;

import java.util.Set;

/**
 * An action whose history marks the documents of the ids as selected.
 */
public class ExcludedDocumentsAction extends PortfolioAction {

  private final Set<Long> excludedIds;

  public ExcludedDocumentsAction(int actionId, String comment, Set<Long> excludedIds) {
    super(actionId, comment);
    this.excludedIds = excludedIds;
  }

  public Set<Long> getExcludedIds() {
    return excludedIds;
  }
}
