package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.user.bo.UserId;

/**
 * The PIN accounts (table Pin): a PIN account is a user of table UserAccount, whose password is its
 * PIN, with a row of table Pin. Works on the caller's connection; the context and session are not
 * kept.
 */
public class PinAccountService {

  public PinAccountService(RequestContext context, ServiceFactory session) {
  }

  /** The PIN account with the id, null for none. */
  public Pin findPin(Long pinId, Connection con) throws SQLException {
    return find("SELECT p.Id, p.UserIdId, p.ExtAccountName FROM Pin p WHERE p.Id = ?", con, pinId);
  }

  /** The PIN account of the user in the organisation, null when the user is none. */
  public Pin findPin(Long userIdId, Long orgId, Connection con) throws SQLException {
    return find("SELECT p.Id, p.UserIdId, p.ExtAccountName FROM Pin p JOIN UserAccount u ON u.Id = p.UserIdId"
        + " WHERE p.UserIdId = ? AND u.OrgId = ?", con, userIdId, orgId);
  }

  private static Pin find(String sql, Connection con, Object... values) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        Pin pin = new Pin();
        pin.setId(rs.getLong(1));
        pin.setUserIdId(rs.getLong(2));
        pin.setExtAccountName(rs.getString(3));
        return pin;
      }
    }
  }

  /** True when a user of the organisation has the name. */
  public boolean accountExists(Connection con, Long orgId, String accountName) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("SELECT Id FROM UserAccount WHERE OrgId = ? AND UserName = ?")) {
      ps.setLong(1, orgId);
      ps.setString(2, accountName);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  /**
   * Creates the PIN account of the request in the organisation: an active user with the account
   * name and the PIN as password, and its row of table Pin.
   *
   * @param creator the user who creates it, for the log
   */
  public ResCreateAccount createAccount(Connection con, UserId creator, Long orgId, ReqCreateAccount request)
      throws SQLException {
    long userId;
    try (Statement st = con.createStatement()) {
      // held to the end of the caller's transaction, so that creations take the next id in turn
      st.execute("LOCK TABLE UserAccount IN EXCLUSIVE MODE");
    }
    try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(Id) FROM UserAccount")) {
      rs.next();
      userId = rs.getLong(1) + 1;
    }
    byte[] saltBytes = new byte[16];
    RequestContext.getRandom().nextBytes(saltBytes);
    String salt = HexUtil.encode(saltBytes);
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO UserAccount (Id, OrgId, UserName, PasswordSalt, "
        + "PasswordHash, StatusId) VALUES (?, ?, ?, ?, ?, 1)")) {
      ps.setLong(1, userId);
      ps.setLong(2, orgId);
      ps.setString(3, request.getAccount());
      ps.setString(4, salt);
      ps.setString(5, DashboardLogin.hashPassword(salt, request.getPIN()));
      ps.executeUpdate();
    }
    Pin pin = new Pin();
    pin.setUserIdId(userId);
    pin.setExtAccountName(request.getAccount());
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO Pin (UserIdId, ExtAccountName) VALUES (?, ?)",
        Statement.RETURN_GENERATED_KEYS)) {
      ps.setLong(1, userId);
      ps.setString(2, request.getAccount());
      ps.executeUpdate();
      try (ResultSet keys = ps.getGeneratedKeys()) {
        keys.next();
        pin.setId(keys.getLong(1));
      }
    }
    Log.info("PIN account '" + request.getAccount() + "' created by '" + creator + "' in org " + orgId + " ("
        + request.getOrgShortName() + ").");
    return new ResCreateAccount(0, "OK", pin);
  }
}
