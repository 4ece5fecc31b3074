package welroren.ca.certmanage.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The mapping of a smart-card enrolment profile (Id) to a certificate profile (CertProfileId) of a
 * mapping type (TypeId), table SmartCrdCertProf.
 */
public class SmartCrdCertProf extends BusinessObject {

  private Long typeId;

  /** The id column of table SmartCrdCertProf: the enrolment profile. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public void setTypeId(Long typeId) {
    this.typeId = typeId;
  }
}
