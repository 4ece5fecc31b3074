package welroren.secsignerext;

/**
 * A row that gives access to a portfolio (a manager or an observer): a user, a user group or a
 * directory group (the id of the generic group, named getSecSignId).
 */
public interface PortfolioAccessEntry {

  Long getUserId();

  Long getGroupId();

  Long getSecSignId();
}
