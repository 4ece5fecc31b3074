package welroren.secsignersigg;

/**
 * The types of form fields (Field.TypeId).
 */
public final class FieldTypes {

  public static final Integer TEXT = 1;
  public static final Integer MULTILINE_TEXT = 2;
  public static final Integer CHOICE = 3;

  private FieldTypes() {
  }
}
