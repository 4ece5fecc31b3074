package welroren.secsignerext;

/**
 * A row of a table that has a numeric id.
 */
public abstract class BusinessObject {

  private Long id;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}
