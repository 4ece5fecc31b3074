package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A procuration pattern of an organisation (table WflProcurePttrn): the addition to the signer's
 * name when signing by procuration.
 */
public class WflProcurePttrn extends BusinessObject {

  private Long orgId;
  private String signerNameAddition;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public String getSignerNameAddition() {
    return signerNameAddition;
  }
}
