package welroren.dave.bo;

import welroren.secsignersigg.Criteria;

/**
 * A name attribute (type, OID, value) of the subject of a CertOcspResp row (table UsrCrtNameAttr).
 */
public class UsrCrtNameAttr extends Criteria {

  public UsrCrtNameAttr() {
    super("UsrCrtNameAttr");
  }

  public void setTypeId(Long typeId) {
    set("TypeId", typeId);
  }

  public void setOid(String oid) {
    set("Oid", oid);
  }
}
