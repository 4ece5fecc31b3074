package welroren.mobile.bo;

/**
 * A user identity (table SecSignID), named uniquely within its organisation.
 */
public class SecSignID {

  private final Long id;
  private final Long orgId;
  private final String name;

  public SecSignID(Long id, Long orgId, String name) {
    this.id = id;
    this.orgId = orgId;
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  public Long getOrgId() {
    return orgId;
  }

  public String getName() {
    return name;
  }
}
