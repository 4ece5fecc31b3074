package welroren.secsignersigg;

/**
 * Rights of the signing services that no REST method names.
 */
public final class UserRight {

  /** To see the automatic signature positions of documents. */
  public static final String AUTO_SIGNATURE_POSITIONS =
      "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.AutoSignaturePositions";

  private UserRight() {
  }
}
