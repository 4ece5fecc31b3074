package welroren.secsignerext;

import org.json.JSONArray;
import org.json.JSONObject;

import welroren.mobile.bo.MobileDevice;
import welroren.user.bo.IdProfile;

/**
 * Writes the mobile devices and the profile of a SecSign ID as JSON, for the access tokens.
 */
public final class ProfileFormatter {

  private ProfileFormatter() {
  }

  /** {"devices": [{"id", "name"}...], "profile": {"firstName", "lastName", "emailAddress"}}; null parts are left out. */
  public static String toJson(MobileDevice[] devices, IdProfile profile) {
    JSONObject json = new JSONObject();
    if (devices != null) {
      JSONArray list = new JSONArray();
      for (MobileDevice device : devices) {
        list.put(new JSONObject().put("id", device.getId()).put("name", device.getName()));
      }
      json.put("devices", list);
    }
    if (profile != null) {
      json.put("profile", new JSONObject().put("firstName", profile.getFirstName())
          .put("lastName", profile.getLastName()).put("emailAddress", profile.getEmailAddress()));
    }
    return json.toString();
  }
}
