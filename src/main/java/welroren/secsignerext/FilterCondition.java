package welroren.secsignerext;

/**
 * A filter of a portfolio list: the name of what is filtered and the value.
 */
public class FilterCondition<T> {

  private final String key;
  private final T value;

  public FilterCondition(String key, T value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public T getValue() {
    return value;
  }
}
