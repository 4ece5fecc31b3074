package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * The session of an external signer: someone without an account who opened one step of one
 * portfolio through the link mailed to the signer's email address. The user id is negative.
 */
public class ExternalSessionContext extends ServiceFactory {

  private final Long portfolioId;
  private final Long stepId;
  private final String email;
  private final String mobileNumber;

  public ExternalSessionContext(String sessionId, long userId, long orgId, String language, Long portfolioId,
      Long stepId, String email, String mobileNumber) {
    super(sessionId, userId, email, orgId, 1, language, Collections.emptySet(), true);
    this.portfolioId = portfolioId;
    this.stepId = stepId;
    this.email = email;
    this.mobileNumber = mobileNumber;
  }

  /** The portfolio the session may act on. */
  public Long getPortfolioId() {
    return portfolioId;
  }

  /** The step the session may act on. */
  public Long getStepId() {
    return stepId;
  }

  /** The id of the external user (negative). */
  public Long getExternalUserId() {
    return getUserId();
  }

  public String getEmail() {
    return email;
  }

  public String getMobileNumber() {
    return mobileNumber;
  }

  /**
   * The secret of an external signer's link, prefixed with the signer row's id and "-". A signer
   * without a secret gets a new random one, stored in its row.
   */
  public static String buildSecret(WflPfStepSigner signer, RequestContext ctx, Connection con) throws SQLException {
    if (signer.getExtSignerSecret() == null) {
      byte[] secret = new byte[16];
      RequestContext.getRandom().nextBytes(secret);
      try (PreparedStatement ps = con.prepareStatement(
          "UPDATE WflPfStepSigner SET extSignerSecret = ? WHERE wflPfStepSignerId = ?")) {
        ps.setString(1, HexUtil.encode(secret));
        ps.setLong(2, signer.getId());
        ps.executeUpdate();
      }
      signer.setExtSignerSecret(HexUtil.encode(secret));
    }
    return signer.getId() + "-" + signer.getExtSignerSecret();
  }
}
