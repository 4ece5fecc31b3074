package welroren.dave.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A name attribute (type, OID, value) of the subject of a CertOcspResp row (table UsrCrtNameAttr).
 */
public class UsrCrtNameAttr extends BusinessObject {

  private Long typeId;
  private String oid;

  /** Table UsrCrtNameAttr has no id column. */
  @Override
  public String idColumn() {
    return null;
  }

  public void setTypeId(Long typeId) {
    this.typeId = typeId;
  }

  public void setOid(String oid) {
    this.oid = oid;
  }
}
