package welroren.mobile.bo;

/**
 * A SecSign ID (table SecSignID): a signing identity and the user it belongs to.
 */
public class SecSignID {

  private Long id;
  private String name;
  private Long userIdId;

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

  public Long getUserIdId() {
    return userIdId;
  }

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  @Override
  public String toString() {
    return name;
  }
}
