/*
 * Declares lookup of a single user group by its ID.
 */
package welroren.secsignerext;

import java.sql.SQLException;

import welroren.user.bo.UserGroup;

public interface UserGroupService
{
    UserGroup getUserGroup( Long userGroupId ) throws SQLException, WorkflowException;

}
