package welroren.secsignerext;

/**
 * Something with a name that mails show: a portfolio, a directory group.
 */
public interface PortfolioNameExtractor {

  String getName();
}
