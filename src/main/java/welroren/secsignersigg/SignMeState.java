package welroren.secsignersigg;

/**
 * The states of a sign-me signature: requested, cancelled, timed out, failed, given (unverified or
 * verified by the provider).
 */
public enum SignMeState {
  REQUESTED, CANCELLED, NOK_TIMEOUT, NOK_ERROR, OK_UNVERIFIED, OK_VERIFIED
}
