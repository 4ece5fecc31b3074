package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;

import welroren.user.bo.GenericUserGroup;

/**
 * Searches the entries of the user directories (LDAP, Azure AD) of an organisation, as the
 * directory connectors keep them in the table ExtDirEntry (orgId, dirType, userId, secSignId,
 * genericUserGroupId, active): one row per directory group of a user. Finds the members of a
 * directory group in its directory: an LDAP server (see {@link LdapConnector}) or the Azure AD
 * directory of a session signed in there.
 */
public class ExtUserSearchFactory {

  private final List<Integer> dirTypes = new ArrayList<>();
  private Long orgId;
  private final ServiceFactory session;
  private ContextCache<Object, Object> cache;

  private ExtUserSearchFactory(ServiceFactory session, Long orgId) {
    this.session = session;
    this.orgId = orgId;
  }

  /** A search of the session in the organisation's directories (the entries do not depend on the session). */
  public static ExtUserSearchFactory create(ServiceFactory session, Long orgId) {
    return new ExtUserSearchFactory(session, orgId);
  }

  /** Searches the directories of the type. */
  public ExtUserSearchFactory withType(DirectoryType type) {
    dirTypes.add(type.getCode());
    return this;
  }

  /** Searches the directories of the type whose entries carry the dirType given in place of the type's own. */
  public ExtUserSearchFactory withType(DirectoryType type, Integer dirType) {
    dirTypes.add(dirType == null ? type.getCode() : dirType);
    return this;
  }

  /** Searches the directories of this organisation in place of the one given to create. */
  public ExtUserSearchFactory withOrgId(Long orgId) {
    this.orgId = orgId;
    return this;
  }

  /**
   * The entries of the user in the directories of the types chosen.
   *
   * @param includeInactive true to find the entries that the directory marked inactive too
   */
  public List<ExtUserSearch> search(Long userId, Connection con, boolean includeInactive) throws SQLException {
    List<ExtUserSearch> found = new ArrayList<>();
    if (dirTypes.isEmpty()) {
      return found;
    }
    String sql = "SELECT userId FROM ExtDirEntry WHERE orgId = ? AND userId = ? AND dirType IN ("
        + "?, ".repeat(dirTypes.size() - 1) + "?)" + (includeInactive ? "" : " AND active = TRUE");
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      ps.setLong(1, orgId);
      ps.setLong(2, userId);
      for (int i = 0; i < dirTypes.size(); i++) {
        ps.setInt(3 + i, dirTypes.get(i));
      }
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          found.add(new ExtUserSearch(rs.getLong(1)));
        }
      }
    }
    return found;
  }

  /** Keeps the members of the groups found in the cache. */
  public ExtUserSearchFactory withCache(ContextCache<Object, Object> cache) {
    this.cache = cache;
    return this;
  }

  /**
   * The search of the members of the directory group.
   *
   * @param useCache true to take the members from the cache, and keep them there, when one is given
   */
  public ExtUserSearch forGroup(Long genericUserGroupId, Connection con, boolean useCache) throws SQLException {
    return new ExtUserSearch(new UserGroupLookup(null, null).findGenericGroup(genericUserGroupId, con), this, useCache);
  }

  /** The members of the group in its directory, none when its type is not searched. */
  @SuppressWarnings("unchecked")
  List<ExtUserRecord> findMembers(GenericUserGroup group, Connection con, boolean useCache)
      throws SQLException, WorkflowException {
    if (group == null || !dirTypes.contains(group.getDirType())) {
      return Collections.emptyList();
    }
    String key = "directoryGroupMembers::" + group.getId();
    if (useCache && cache != null && cache.containsKey(key)) {
      return (List<ExtUserRecord>) cache.get(key);
    }
    List<ExtUserRecord> members;
    if (group.getDirType() == DirectoryType.AZUREAD.getCode()) {
      members = session instanceof AzureServiceFactory
          ? ((AzureServiceFactory) session).getUserLookup().findGroupMembers(group.getGroupRef())
          : Collections.emptyList();
    } else {
      LdapConnector connector = new LdapConnectorDao(null, null).find(group.getExtLdapDirId(), null, false, con);
      try {
        members = connector == null ? Collections.emptyList() : connector.findGroupMembers(group.getGroupRef());
      } catch (NamingException e) {
        throw new WorkflowException("Cannot read the members of the group '" + group.getName() + "' at the LDAP"
            + " server: " + e.getMessage(), e);
      }
    }
    if (useCache && cache != null) {
      cache.put(key, members);
    }
    return members;
  }
}
