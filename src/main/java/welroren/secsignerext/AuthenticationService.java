package welroren.secsignerext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Checks the passwords of the dashboard users (table UserAccount, as DashboardLogin does) and keeps
 * the log-ins of OpenID Connect sessions (table AuthenticationSession), on the caller's connection.
 */
@ServiceComponent
public class AuthenticationService {

  /**
   * The id of the user with the name and password; null when there is no user of that name.
   *
   * @throws WorkflowException when the password is wrong
   */
  public Long checkPassword(String userName, String password, Connection conn) throws SQLException, WorkflowException {
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT Id, PasswordSalt, PasswordHash FROM UserAccount WHERE UserName = ?")) {
      ps.setString(1, userName);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        if (password == null || !MessageDigest.isEqual(
            DashboardLogin.hashPassword(rs.getString(2), password).getBytes(StandardCharsets.US_ASCII),
            rs.getString(3).getBytes(StandardCharsets.US_ASCII))) {
          throw new WorkflowException("Wrong password of user '" + userName + "'.");
        }
        return rs.getLong(1);
      }
    }
  }

  /** Starts a pending log-in (state 1). */
  public AuthenticationSession startSession(Connection conn) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO AuthenticationSession (State) VALUES (1)",
        Statement.RETURN_GENERATED_KEYS)) {
      ps.executeUpdate();
      try (ResultSet keys = ps.getGeneratedKeys()) {
        keys.next();
        return new AuthenticationSession(keys.getLong(1), 1);
      }
    }
  }

  /** Marks the log-in as done by the user (state 3). */
  public void completeSession(AuthenticationSession session, String userName, Connection conn) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
        "UPDATE AuthenticationSession SET State = 3, UserName = ? WHERE Id = ?")) {
      ps.setString(1, userName);
      ps.setLong(2, session.getId());
      ps.executeUpdate();
    }
    session.authenticated(userName);
  }

  /**
   * Cancels the log-in (state 4).
   *
   * @param address the client that cancelled
   * @param reason who cancels, e.g. "OAuth"
   * @param info what the session was for
   */
  public void cancelSession(long id, InetAddress address, String reason, String info, Connection conn)
      throws SQLException, WorkflowException {
    try (PreparedStatement ps = conn.prepareStatement("UPDATE AuthenticationSession SET State = 4 WHERE Id = ?")) {
      ps.setLong(1, id);
      if (ps.executeUpdate() == 0) {
        throw new WorkflowException("There is no log-in " + id + " to cancel.");
      }
    }
    Log.info(reason + ": log-in " + id + " cancelled by " + address + " (" + info + ").");
  }
}
