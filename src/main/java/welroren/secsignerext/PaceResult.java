package welroren.secsignerext;

/**
 * What a PACE run gives: the card's session identifier and EF.CardAccess, the keys of secure
 * messaging (null when the reader keeps the channel) and the certificate authority references.
 */
public class PaceResult {

  private final byte[] sessionId;
  private final byte[] efCardAccess;
  private final AesKey encryptionKey;
  private final AesKey macKey;
  private final byte[] authReference;
  private final byte[] previousAuthReference;

  public PaceResult(byte[] sessionId, byte[] efCardAccess, AesKey encryptionKey, AesKey macKey, byte[] authReference,
      byte[] previousAuthReference) {
    this.sessionId = sessionId;
    this.efCardAccess = efCardAccess;
    this.encryptionKey = encryptionKey;
    this.macKey = macKey;
    this.authReference = authReference;
    this.previousAuthReference = previousAuthReference;
  }

  public AesKey getEncryptionKey() {
    return encryptionKey;
  }

  public AesKey getMacKey() {
    return macKey;
  }

  @Override
  public String toString() {
    return "PACE session " + HexUtil.toHex(sessionId) + ", EF.CardAccess of " + ArrayUtils.length(efCardAccess)
        + " bytes, CAR " + HexUtil.toHex(authReference) + ", previous CAR " + HexUtil.toHex(previousAuthReference);
  }
}
