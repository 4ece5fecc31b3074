package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A type of mobile device that SecSign IDs can be used on (table MobileDeviceType).
 */
public class MobileDeviceType extends BusinessObject {

  /** The name of the type: 1 iOS, 2 Android. */
  public static String getTypeName(int typeId) {
    switch (typeId) {
      case 1:
        return "iOS";
      case 2:
        return "Android";
      default:
        return "Unknown";
    }
  }
}
