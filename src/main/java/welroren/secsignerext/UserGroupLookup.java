package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.GenericUserGroup;

/**
 * Reads the directory groups of organisations (table GenericUserGroup).
 */
public class UserGroupLookup extends BusinessObjectDao {

  public UserGroupLookup(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The directory group of the id, null for none. */
  public GenericUserGroup findGenericGroup(Long genericUserGroupId, Connection con) throws SQLException {
    GenericUserGroup pattern = new GenericUserGroup();
    pattern.setId(genericUserGroupId);
    return findFirst(pattern, con);
  }
}
