package welroren.ca.certmanage.bo;

import welroren.secsignersigg.Criteria;

/**
 * The mapping of a smart-card enrolment profile (Id) to a certificate profile (CertProfileId) of a
 * mapping type (TypeId), table SmartCrdCertProf.
 */
public class SmartCrdCertProf extends Criteria {

  public SmartCrdCertProf() {
    super("SmartCrdCertProf");
  }

  public void setId(Long id) {
    set("Id", id);
  }

  public void setTypeId(Long typeId) {
    set("TypeId", typeId);
  }
}
