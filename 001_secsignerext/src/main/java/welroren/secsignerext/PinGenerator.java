package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * The service of the user identities (tables SecSignID and IdProfile) that the confirmation of
 * e-mail addresses uses: it loads an identity and its profile and marks the profile's address
 * confirmed.
 */
public class PinGenerator {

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
      return new IdProfileDao(null, null).findBySecSignId(secSignId.getId(), con);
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
}
