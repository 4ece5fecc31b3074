package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the entries of the user directories (LDAP, Azure AD) of an organisation, as the
 * directory connectors keep them in the table ExtDirEntry (orgId, dirType, userId, secSignId,
 * genericUserGroupId, active): one row per directory group of a user.
 */
public class ExtUserSearchFactory {

  private final List<Integer> dirTypes = new ArrayList<>();
  private Long orgId;

  private ExtUserSearchFactory(Long orgId) {
    this.orgId = orgId;
  }

  /** A search of the session in the organisation's directories (the entries do not depend on the session). */
  public static ExtUserSearchFactory create(ServiceFactory session, Long orgId) {
    return new ExtUserSearchFactory(orgId);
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
}
