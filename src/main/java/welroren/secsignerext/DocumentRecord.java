package welroren.secsignerext;

/**
 * A document of a portfolio as the downloads list it: its id and whether it is invalidated.
 */
public interface DocumentRecord {

  Long getId();

  /** True for an invalidated document, null when this is not known. */
  Boolean isInvalidated();
}
