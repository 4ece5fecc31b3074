/*
 * An immutable holder of three string values that a history row records. The constructor sets them
 * once and the getters read them back. Any of them may be null, since nothing checks them.
 */
package welroren.secsignerext;

/**
 * History detail: up to three values that the history row records.
 */
public class HistoryEntryData implements HistoryDetails {

  private final String firstValue;
  private final String secondValue;
  private final String thirdValue;

  public HistoryEntryData(String firstValue, String secondValue, String thirdValue) {
    this.firstValue = firstValue;
    this.secondValue = secondValue;
    this.thirdValue = thirdValue;
  }

  public String getFirstValue() {
    return firstValue;
  }

  public String getSecondValue() {
    return secondValue;
  }

  public String getThirdValue() {
    return thirdValue;
  }
}
