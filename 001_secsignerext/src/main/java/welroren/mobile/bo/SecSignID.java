package welroren.mobile.bo;

/**
 * A SecSign ID (table SecSignID): a signing identity.
 */
public class SecSignID {

  private Long id;
  private String name;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
