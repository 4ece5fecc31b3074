package welroren.secsignerext;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;

/**
 * Generates PINs and passwords by the PIN rules, and serves the user identities (tables SecSignID,
 * IdProfile): loads an identity and its profile, marks the profile's address confirmed (the
 * confirmation of e-mail addresses), lists and deletes their mobile devices.
 */
public class PinGenerator {

  private static final String DIGITS = "0123456789";
  private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
  private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static final String SPECIAL = "!#$%&*+-=?@_";

  /**
   * A random PIN of the rules' minimum length with at least the minimum number of digits, lower-
   * and upper-case letters, the other characters drawn from all the kinds allowed.
   */
  public static String generate(PinTanAdmin rules) {
    SecureRandom random = RequestContext.getRandom();
    StringBuilder allowed = new StringBuilder();
    List<Character> pin = new ArrayList<>();
    String[] kinds = {DIGITS, LOWER, UPPER, SPECIAL};
    boolean[] allow = {rules.isAllowDigits(), rules.isAllowLowerCase(), rules.isAllowUpperCase(),
        rules.isAllowSpecialChars()};
    int[] minimum = {rules.getMinNumDigits(), rules.getMinNumLowerCase(), rules.getMinNumUpperCase(), 0};
    for (int k = 0; k < kinds.length; k++) {
      if (allow[k]) {
        allowed.append(kinds[k]);
        for (int i = 0; i < minimum[k]; i++) {
          pin.add(kinds[k].charAt(random.nextInt(kinds[k].length())));
        }
      }
    }
    while (pin.size() < rules.getMinPinLength()) {
      pin.add(allowed.charAt(random.nextInt(allowed.length())));
    }
    Collections.shuffle(pin, random);
    StringBuilder sb = new StringBuilder();
    pin.forEach(sb::append);
    return sb.toString();
  }

  /**
   * The devices of the SecSign ID by device index, on the caller's connection.
   *
   * @param deviceId only the device with this id; null for all
   */
  public MobileDevice[] getMobileDevices(SecSignID secSignID, Long deviceId, Connection conn) throws SQLException {
    MobileDevice example = new MobileDevice();
    example.setSecSignIdId(secSignID.getId());
    example.setId(deviceId);
    return new MobileDeviceManager(null, null).findByExample(example, conn).toArray(new MobileDevice[0]);
  }

  /**
   * Deletes the mobile device with the index of the SecSign ID.
   *
   * @param requestInfo who asks, for the log
   * @param reason why, for the log; may be null
   * @param withDelout whether the device's changes waiting for approval are deleted too
   * @throws ErrorCodeException 404 when the SecSign ID or the device does not exist
   */
  public void deleteMobileDevice(String secSignIdName, long deviceIndex, String requestInfo, String reason,
      boolean withDelout, Connection con) throws ErrorCodeException, SQLException {
    SecSignID secSignId = new SecSignIdDao(null, null).findByName(secSignIdName, con);
    if (secSignId == null) {
      throw new ErrorCodeException("The SecSign ID '" + secSignIdName + "' does not exist.", 404);
    }
    if (withDelout) {
      try (PreparedStatement ps = con.prepareStatement(
          "DELETE FROM MobDeviceShadow WHERE SecSignIdId = ? AND DeviceIndex = ?")) {
        ps.setLong(1, secSignId.getId());
        ps.setLong(2, deviceIndex);
        ps.executeUpdate();
      }
    }
    try (PreparedStatement ps = con.prepareStatement(
        "DELETE FROM MobileDevice WHERE SecSignIdId = ? AND DeviceIndex = ?")) {
      ps.setLong(1, secSignId.getId());
      ps.setLong(2, deviceIndex);
      if (ps.executeUpdate() == 0) {
        throw new ErrorCodeException("The SecSign ID '" + secSignIdName + "' has no mobile device with index "
            + deviceIndex + ".", 404);
      }
    }
    Log.info("Deleted mobile device " + deviceIndex + " of SecSign ID '" + secSignIdName + "' on " + requestInfo
        + (reason == null ? "" : " (" + reason + ")") + ".");
  }

  /**
   * The identity of the organisation with the name (case ignored).
   *
   * @param mustExist throw instead of returning null when there is none
   * @throws ErrorCodeException (code 10) if it must exist and does not, or if it cannot be read
   */
  public SecSignID loadSecSignId(String name, Long orgId, boolean mustExist, Connection con) throws ErrorCodeException {
    SecSignID id;
    try {
      id = DbQuery.first(con, "SELECT Id, OrgId, Name FROM SecSignID WHERE LOWER(Name) = ? AND OrgId = ?",
          rs -> new SecSignID(rs.getLong(1), rs.getLong(2), rs.getString(3)), name.toLowerCase(), orgId);
    } catch (SQLException e) {
      throw new ErrorCodeException("Cannot read the ID '" + name + "': " + e.getMessage(), 10, e);
    }
    if (id == null && mustExist) {
      throw new ErrorCodeException("Org " + orgId + " has no ID '" + name + "'.", 10);
    }
    return id;
  }

  /** The profile of the identity; null for none. */
  public IdProfile loadProfile(SecSignID secSignId, Connection con) throws ErrorCodeException {
    try {
      return new IdProfileDao(null, null).find(secSignId, con);
    } catch (SQLException e) {
      throw new ErrorCodeException("Cannot read the profile of '" + secSignId.getName() + "': " + e.getMessage(), 10, e);
    }
  }

  /** Marks the e-mail address of the identity's profile as confirmed (or not). */
  public void confirmAddress(SecSignID secSignId, boolean confirmed, InetAddress clientAddress, String userAgent,
      InetAddress proxyAddress, boolean confirmIfSameEmailExistsOnOtherAccount, Connection con) throws WorkflowException {
    try {
      DbQuery.update(con, "UPDATE IdProfile SET EmailConfirmed = ? WHERE SecSignIdId = ?", confirmed, secSignId.getId());
    } catch (SQLException e) {
      throw new WorkflowException("Cannot confirm the e-mail address of '" + secSignId.getName() + "': " + e.getMessage(), e);
    }
    Log.info("E-mail address of ID '" + secSignId.getName() + "' confirmed=" + confirmed + " from " + clientAddress
        + (proxyAddress == null ? "" : " via " + proxyAddress) + " (" + userAgent + ").");
  }

  /**
   * True for an e-mail address (user@domain); with the DNS check, only when the domain is known to
   * the DNS; an empty one only when allowed.
   */
  public static boolean isValidEmail(String address, boolean checkDns, boolean allowEmpty) {
    if (StringUtil.isEmpty(address)) {
      return allowEmpty;
    }
    try {
      new jakarta.mail.internet.InternetAddress(address, true).validate();
    } catch (jakarta.mail.internet.AddressException e) {
      return false;
    }
    if (!address.matches("[^@\\s]+@[^@\\s]+")) {
      return false;
    }
    if (checkDns) {
      try {
        InetAddress.getByName(address.substring(address.indexOf('@') + 1));
      } catch (java.net.UnknownHostException e) {
        return false;
      }
    }
    return true;
  }
}
