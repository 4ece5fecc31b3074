package welroren.mobile.bo;

/**
 * The change that a row of the mobile-device shadow table waits to be approved for.
 */
public enum ActionType {
  UPDATE_MOBILE_DEVICE,
  DELETE_MOBILE_DEVICE
}
