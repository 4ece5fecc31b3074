package welroren.mobile.bo;

/**
 * A SecSign ID: the account of a user (table UserAccount) by its internal id.
 */
public class SecSignID {

  private final long id;

  public SecSignID(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }
}
