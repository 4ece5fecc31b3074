/*
 * Looks up user groups by ID within the session's organisation. Found groups are kept in a
 * per-instance map so that repeated lookups of the same ID skip the database.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.WeakHashMap;

import welroren.user.bo.UserGroup;

@ServiceComponent
public class UserGroupServiceImpl implements UserGroupService
{
    @Injectable
    private RequestContext dataAccess;

    @Injectable
    private Connection connection;

    @Injectable
    private UserSession currentUser;

    @Injectable
    private ServiceFactory session;

    /**
     * The map is created on the first lookup. Because it is a WeakHashMap, the garbage collector
     * may drop entries, so a later lookup can miss and query the DAO again.
     */
    private Map<Long, UserGroup> userGroupCache;
    
    @Override
    public UserGroup getUserGroup(Long groupId) 
      throws SQLException, WorkflowException {
        if(this.userGroupCache == null){
            this.userGroupCache = new WeakHashMap<Long,UserGroup>();
        }
        // A null from the map counts as a miss, so only non-null groups are ever served from it.
        if (this.userGroupCache.get(groupId) != null) {
            return this.userGroupCache.get(groupId);
        }
        // The group is searched within the session's organisation, so a group ID from another
        // organisation yields null here.
        Long orgId = this.session.getOrgId();
        final UserGroupDao userGroupDao = new UserGroupDao(this.dataAccess, this.currentUser);
        final UserGroup userGroup = userGroupDao.findUserGroup(groupId, orgId, this.connection);
        // A group that is not found is not cached, so each later call for that ID queries the
        // database again.
        if(userGroup != null) {
            this.userGroupCache.put(groupId, userGroup);
        }
        return userGroup;
    }
    
}
