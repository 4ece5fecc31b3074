package welroren.secsignersigg;

/**
 * The states of a sign-me signature (issue Q).
 */
public enum SignMeState {
  REQUESTED, CANCELLED, NOK_TIMEOUT, NOK_ERROR, OK_UNVERIFIED, OK_VERIFIED
}
