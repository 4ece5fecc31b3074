package welroren.secsignersigg;

/**
 * An option of a choice field: the value stored and the value shown.
 */
public class ChoiceOption {

  private final String value;
  private final String displayValue;

  public ChoiceOption(String value, String displayValue) {
    this.value = value;
    this.displayValue = displayValue;
  }

  public String getValue() {
    return value;
  }

  public String getDisplayValue() {
    return displayValue;
  }
}
