package welroren.secsignerext;

import java.util.List;

/**
 * A document that the signer of a step must check, with the points to check (none: nothing to
 * confirm).
 */
public class CheckDocumentData {

  private final String name;
  private final List<String> items;

  public CheckDocumentData(String name, List<String> items) {
    this.name = name;
    this.items = items;
  }

  public String getName() {
    return name;
  }

  public List<String> getItems() {
    return items;
  }
}
