package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.SigImg;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Reads the signature images of users (table SigImg).
 */
public class SignatureImageStore extends SignatureStoreBase {

  public SignatureImageStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The image of the user, null for none. */
  public SigImg getByUserId(Long userId, Connection connection) throws HttpException, SQLException {
    SigImg pattern = new SigImg();
    pattern.setUserIdId(userId);
    return first(pattern, connection);
  }
}
