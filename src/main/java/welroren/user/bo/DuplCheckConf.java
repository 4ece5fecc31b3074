package welroren.user.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.secsignerext.BusinessObject;

/**
 * The duplicate check of an organisation (table DuplCheckConf): whether profile updates are checked
 * too, who changed it when, and the profile fields compared (its {@link DuplCheckItem}s).
 */
public class DuplCheckConf extends BusinessObject {

  private Long orgId;
  private Boolean profileUpdate;
  private Date dateChanged;
  private Long modifiedBy;
  private final transient List<DuplCheckItem> duplicateCheckItems = new ArrayList<>();

  /** The id column of table DuplCheckConf. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Boolean getProfileUpdate() {
    return profileUpdate;
  }

  public void setProfileUpdate(Boolean profileUpdate) {
    this.profileUpdate = profileUpdate;
  }

  public void setDateChanged(Date dateChanged) {
    this.dateChanged = dateChanged;
  }

  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  /** The compared profile fields; the list is the object's own, to add to. */
  public List<DuplCheckItem> getDuplicateCheckItems() {
    return duplicateCheckItems;
  }
}
