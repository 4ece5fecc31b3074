package welroren.secsignersigg;

/**
 * Converts the numbers of index fields to the Integers that their setters take.
 */
public final class IndexConverter {

  private IndexConverter() {
  }

  public static Integer toIndex(Object value) {
    return ((Number) value).intValue();
  }
}
