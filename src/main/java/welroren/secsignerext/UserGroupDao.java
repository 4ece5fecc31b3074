package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import welroren.user.bo.UserGroup;

/**
 * Reads user groups (table UserGroup) and their members (table UserRole).
 */
public class UserGroupDao extends BusinessObjectDao {

  public UserGroupDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The ids of the groups the user is a member of. */
  public Set<Long> findGroupIds(Long userId, Connection con) throws SQLException {
    return new HashSet<>(findIds("SELECT UserGroupId FROM UserRole WHERE UserId = ?", con, userId));
  }

  /** The ids of the group's members. */
  public Long[] findUserIdsByGroup(Long userGroupId, Connection con) throws SQLException {
    return findIds("SELECT UserId FROM UserRole WHERE UserGroupId = ?", con, userGroupId).toArray(new Long[0]);
  }

  /** The group of the id in the organisation, null for none. */
  public UserGroup findUserGroup(Long userGroupId, Long orgId, Connection con) throws SQLException {
    UserGroup pattern = new UserGroup();
    pattern.setId(userGroupId);
    pattern.setOrgId(orgId);
    return findFirst(pattern, con);
  }

  // --- portfolio lists and mails

  /** True when the user is a member of the group. */
  public boolean isMemberOf(Long userId, Long userGroupId, Connection con) throws SQLException {
    return !findIds("SELECT UserId FROM UserRole WHERE UserId = ? AND UserGroupId = ?", con, userId, userGroupId)
        .isEmpty();
  }
}
