package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A form that the signers of workflow steps fill (table Form): its name and its definition.
 */
public class Form extends BusinessObject {

  private Long orgId;
  private String name;
  private String definition;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }
}
