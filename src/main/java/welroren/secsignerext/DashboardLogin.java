/*
 * Logs a user in: update reads the two parameters, finds the account by name, recomputes the
 * salted hash and compares it, then makes a 32-byte random session id and builds a ServiceFactory
 * holding the account's org, status, language and permissions. That session is stored in a field
 * and registered with the request context. getCookies and getDebugInfo read the same field
 * afterwards, so they rely on update having run first.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * REST rest/login/v1/DashboardLogin: a POST of "username" and "password" checks them against the
 * table UserAccount (PasswordHash = hex SHA-256 of PasswordSalt followed by the password) and opens
 * a session with the user's rights from UserPermission; the session cookie is set.
 */
public class DashboardLogin extends RestResourceBase {

  /**
   * Set only by a successful update; until then it is null.
   */
  private ServiceFactory session;

  public DashboardLogin(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected Set<Integer> getAllowedStatusIds() {
    return Collections.emptySet();
  }

  @Override
  protected void update(RequestContext ctx, Connection dbCn) throws SQLException, ApiException {
    String userName = getRequest().getStringParameter("username");
    String password = getRequest().getStringParameter("password");
    // A null password is rejected here, but an empty one goes on to the hash comparison.
    if (StringUtil.isEmpty(userName) || password == null) {
      throw new ApiException("The parameters 'username' and 'password' are required.", 400);
    }
    try (PreparedStatement ps = dbCn.prepareStatement(
        "SELECT Id, OrgId, StatusId, Language, PasswordSalt, PasswordHash FROM UserAccount WHERE UserName = ?")) {
      ps.setString(1, userName);
      try (ResultSet rs = ps.executeQuery()) {
        // One 401 covers both an unknown name and a wrong password, so the answer does not tell
        // which failed. The hash is only computed when a row exists, and isEqual compares the two
        // hex strings' bytes.
        if (!rs.next() || !MessageDigest.isEqual(hashPassword(rs.getString("PasswordSalt"), password)
            .getBytes(StandardCharsets.US_ASCII), rs.getString("PasswordHash").getBytes(StandardCharsets.US_ASCII))) {
          throw new ApiException("Wrong user name or password.", 401);
        }
        long userId = rs.getLong("Id");
        // The 32 random bytes become the hex session id that the cookie carries.
        byte[] id = new byte[32];
        RequestContext.getRandom().nextBytes(id);
        session = new ServiceFactory(HexUtil.encode(id), userId, userName, rs.getLong("OrgId"), rs.getInt("StatusId"),
            rs.getString("Language"), loadPermissions(dbCn, userId), true);
      }
    }
    // An ApiException thrown above skips this, so a failed login registers no session and sets no
    // cookie.
    ctx.addSession(session);
    Log.info("User '" + userName + "' logged in.");
  }

  /**
   * Every Permission row of the user goes into a set, so a duplicate row counts once and a user
   * with no rows gets an empty set.
   */
  private static Set<String> loadPermissions(Connection dbCn, long userId) throws SQLException {
    Set<String> permissions = new HashSet<>();
    try (PreparedStatement ps = dbCn.prepareStatement("SELECT Permission FROM UserPermission WHERE UserId = ?")) {
      ps.setLong(1, userId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          permissions.add(rs.getString(1));
        }
      }
    }
    return permissions;
  }

  /** Hex SHA-256 of the salt followed by the password (UTF-8). */
  static String hashPassword(String salt, String password) {
    // Example: salt "ab" and password "pw" hash the UTF-8 bytes of "abpw".
    Sha256Digest digest = new Sha256Digest();
    digest.update((salt + password).getBytes(StandardCharsets.UTF_8));
    return HexUtil.encode(digest.digest());
  }

  @Override
  public StringBuilder getDebugInfo() {
    return new StringBuilder(new JSONObject().put("userName", session.getUserName())
        .put("orgId", session.getOrgId()).toString());
  }

  @Override
  protected List<Cookie> getCookies() {
    List<Cookie> cookies = new ArrayList<>();
    // Without a successful login no cookie is added.
    if (session != null) {
      cookies.add(new Cookie(ServiceFactory.COOKIE_NAME, session.getSessionId()));
    }
    return cookies;
  }
}
