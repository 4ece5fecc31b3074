package welroren.user.bo;

/**
 * The logged-in user: its id and organisation.
 */
public class UserId {

  private final long id;
  private final Long orgId;

  public UserId(long id, Long orgId) {
    this.id = id;
    this.orgId = orgId;
  }

  public Long getOrgId() {
    return orgId;
  }

  @Override
  public String toString() {
    return "user " + id + " of organisation " + orgId;
  }
}
