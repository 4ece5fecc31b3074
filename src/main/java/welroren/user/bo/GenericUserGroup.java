package welroren.user.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.PortfolioNameExtractor;

/**
 * A directory group of an organisation (table GenericUserGroup): a group of an LDAP directory
 * (dirType 14 or 3, the connector ExtLdapDir, the group's DN) or of Azure AD (dirType 2, the
 * group's id), that signers, managers and observers name by its id.
 */
public class GenericUserGroup extends BusinessObject implements PortfolioNameExtractor {

  private Long orgId;
  private String name;
  private Integer dirType;
  private Long extLdapDirId;
  private String groupRef;

  @Override
  public String getName() {
    return name;
  }

  public Integer getDirType() {
    return dirType;
  }

  public Long getExtLdapDirId() {
    return extLdapDirId;
  }

  /** The group's DN in the LDAP directory, its id in Azure AD. */
  public String getGroupRef() {
    return groupRef;
  }
}
