package welroren.pintan.bo;

/**
 * A PIN account (table Pin): the user behind it and its account name.
 */
public class Pin {

  private Long id;
  private Long userIdId;
  private String extAccountName;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getUserIdId() {
    return userIdId;
  }

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public String getExtAccountName() {
    return extAccountName;
  }

  public void setExtAccountName(String extAccountName) {
    this.extAccountName = extAccountName;
  }
}
