package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import welroren.user.bo.GenericUserGroup;

/**
 * A user's entry in a user directory (see {@link ExtUserSearchFactory}), or the search of the
 * members of a directory group ({@link ExtUserSearchFactory#forGroup}).
 */
public class ExtUserSearch {

  private final Long userId;
  private final GenericUserGroup group;
  private final ExtUserSearchFactory factory;
  private final boolean useCache;

  public ExtUserSearch(Long userId) {
    this.userId = userId;
    this.group = null;
    this.factory = null;
    this.useCache = false;
  }

  ExtUserSearch(GenericUserGroup group, ExtUserSearchFactory factory, boolean useCache) {
    this.userId = null;
    this.group = group;
    this.factory = factory;
    this.useCache = useCache;
  }

  /** The user id the entry names; empty when it names none. */
  public Optional<Long> getUserId() {
    return Optional.ofNullable(userId);
  }

  /** The name of the group searched, null for an unknown group. */
  public String getGroupName() {
    return group == null ? null : group.getName();
  }

  /** The members of the group as its directory lists them. */
  public List<ExtUserRecord> findUsers(Connection con) throws SQLException, WorkflowException {
    return factory.findMembers(group, con, useCache);
  }
}
