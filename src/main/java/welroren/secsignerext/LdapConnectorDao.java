package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;

/**
 * Reads the LDAP directories of organisations (realms; table ExtLdapDir) as connectors.
 */
public class LdapConnectorDao extends BusinessObjectDao {

  public LdapConnectorDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The connectors of the type (3 LDAP, 14 LDAP with groups) of the organisation. */
  public List<LdapConnector> findConnectors(int dirType, Long orgId, Connection con) throws SQLException {
    ExtLdapDir pattern = new ExtLdapDir();
    pattern.setDirType(dirType);
    pattern.setOrgId(orgId);
    pattern.setOrderBy(pattern.idColumn());
    List<LdapConnector> connectors = new ArrayList<>();
    for (ExtLdapDir dir : find(pattern, con)) {
      connectors.add(new LdapConnector(dir));
    }
    return connectors;
  }

  /**
   * The connector of the directory with the id in the realm (organisation; any one when null).
   *
   * @param mustExist true: WorkflowException when there is none; false: null
   */
  public LdapConnector find(Long id, Long realmId, boolean mustExist, Connection con)
      throws SQLException, WorkflowException {
    ExtLdapDir pattern = new ExtLdapDir();
    pattern.setId(id);
    pattern.setOrgId(realmId);
    ExtLdapDir dir = findFirst(pattern, con);
    if (dir == null && mustExist) {
      throw new WorkflowException("There is no LDAP directory " + id + " in realm " + realmId + ".");
    }
    return dir == null ? null : new LdapConnector(dir);
  }
}
