package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A form that the signers of workflow steps fill (table Form): its name and its definition.
 */
public class Form extends BusinessObject {

  private Long orgId;
  private String name;
  private String definition;
  // --- forms of PDF documents (RemoteSignatureService.buildForm)
  private Boolean deleted;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  // --- forms of PDF documents (RemoteSignatureService.buildForm)

  public void setName(String name) {
    this.name = name;
  }

  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }
}
