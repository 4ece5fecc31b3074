package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A FIDO credential of a user (table FidoCredential): its owner (the user's id) and the key
 * identifier of its authenticator's attestation certificate, if known.
 */
public class FidoCredential extends BusinessObject {

  private Long ownerId;
  private String attestationKeyId;

  /** The id column of table FidoCredential. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public Long getOwnerId() {
    return ownerId;
  }

  public String getAttestationKeyId() {
    return attestationKeyId;
  }
}
