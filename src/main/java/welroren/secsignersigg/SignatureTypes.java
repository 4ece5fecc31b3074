package welroren.secsignersigg;

/**
 * What the action types of remote signatures (8 advanced, 9 qualified, 17 seal, 18 simple) sign
 * with: a seal needs no account of the signer, a simple signature is given to each document on its
 * own (the others to all the process's documents at once), and every one is annotated as the
 * signature of a known signer (annotation type 2).
 */
public final class SignatureTypes {

  private SignatureTypes() {
  }

  public static boolean isSingleDocument(int actionType) {
    return actionType == 18;
  }

  public static boolean isDigitalSeal(int actionType) {
    return actionType == 17;
  }

  public static int getAnnotationType(int actionType) {
    return 2;
  }
}
