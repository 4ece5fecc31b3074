package welroren.secsignerext;

/**
 * History detail: up to three values that the history row records, as another caller gives them.
 */
public class HistoryEntryDataAlt extends HistoryEntryData {

  public HistoryEntryDataAlt(String firstValue, String secondValue, String thirdValue) {
    super(firstValue, secondValue, thirdValue);
  }
}
