package welroren.user.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The duplicate check of an organisation (table DuplCheckConf): whether profile updates are checked
 * too, who changed it when, and the profile fields compared (its {@link DuplCheckItem}s).
 */
public class DuplCheckConf {

  private Long id;
  private Long orgId;
  private Boolean profileUpdate;
  private Date dateChanged;
  private Long modifiedBy;
  private final List<DuplCheckItem> duplicateCheckItems = new ArrayList<>();

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getOrgId() {
    return orgId;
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

  public Date getDateChanged() {
    return dateChanged;
  }

  public void setDateChanged(Date dateChanged) {
    this.dateChanged = dateChanged;
  }

  public Long getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  /** The compared profile fields; the list is the object's own, to add to. */
  public List<DuplCheckItem> getDuplicateCheckItems() {
    return duplicateCheckItems;
  }
}
