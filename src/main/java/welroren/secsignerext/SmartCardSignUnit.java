package welroren.secsignerext;

import java.sql.Connection;

/**
 * The sign unit of the card in a reader of the desktop signer. It keeps no hash-tree archive, no
 * database and no attribute certificate store: it knows no earlier signature and only the card's
 * attribute certificates.
 */
public class SmartCardSignUnit extends SignUnit {

  /**
   * @param readerName the reader; null for the first one
   * @param dialogFactory builds the PIN and message dialogs
   * @param threaded signs the queues it is given in a thread of its own, in a signature clearance
   * @param clearanceMinutes the minutes one PIN entry allows signatures for; 0: no limit
   * @param maxSignatures the signatures one PIN entry allows; 0: no limit
   */
  public SmartCardSignUnit(String readerName, DialogFactory dialogFactory, SignConfig config, boolean threaded,
      int clearanceMinutes, int maxSignatures) {
    super(new CardReaderFactory(), readerName, false, 1, 0, null == readerName ? "first reader" : readerName, null,
        threaded, clearanceMinutes, maxSignatures, false, false, true, false, false, false, true, dialogFactory, null,
        null, config, null, null, null, null, null, null);
  }

  @Override
  protected boolean isAlreadySigned(Connection con) {
    return false;
  }

  @Override
  protected CrlRevocationSource[] readAttributeCertificates(CertificateHolder cert, Connection con) {
    return null;
  }

  @Override
  protected SignUnitInfo buildSignUnitInfo(OcspResponseSource certificateSource, boolean onlineCheck, Connection con) {
    return new SignUnitInfo(certificateSource);
  }

  /** Nothing is archived: no leaves. */
  @Override
  protected long[] storeHashTree(byte[] encodedRequest, byte[] documentHash, byte[][] documentHashes,
      byte[] requestInfo, boolean storeRequestToDatabase, boolean storeRequestOverDatabase) {
    return null;
  }

  @Override
  protected void storeDatabase(byte[] dataSign, byte[] documentBytes, long[] hashTreeLeafIDs, String requestInfo)
      throws WorkflowException {
    throw new WorkflowException("The desktop signer has no database");
  }

  @Override
  protected AttributeCertStore getAttributeCertStore(Long orgUnitId, Connection con) {
    return null;
  }
}
