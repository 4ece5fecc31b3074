package welroren.user.bo;

/**
 * A user account (table UserAccount): id, organisation, name and account status.
 */
public class UserId {

  private final Long id;
  private final Long orgId;
  private final String userName;
  private final int statusId;

  /** The logged-in user of a session: its id and organisation. */
  public UserId(Long id, Long orgId) {
    this(id, orgId, null, 0);
  }

  public UserId(Long id, Long orgId, String userName, int statusId) {
    this.id = id;
    this.orgId = orgId;
    this.userName = userName;
    this.statusId = statusId;
  }

  public Long getId() {
    return id;
  }

  public Long getOrgId() {
    return orgId;
  }

  public String getUserName() {
    return userName;
  }

  /** The status of the account (1 active, 3/4 locked, 5 blocked, 7 pending). */
  public int getStatusId() {
    return statusId;
  }

  @Override
  public String toString() {
    return "user " + id + " of organisation " + orgId;
  }
}
