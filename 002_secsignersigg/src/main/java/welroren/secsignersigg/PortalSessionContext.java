package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secsignerext.ExternalSessionContext;

/**
 * The session of a signer in the signature portal, an external signer's session. The portal pages
 * (issue J) open it; the remote providers it may use are issue Q's.
 */
public class PortalSessionContext extends ExternalSessionContext {

  public PortalSessionContext(String sessionId, long userId, long orgId, String language, Long portfolioId,
      Long stepId, String email, String mobileNumber) {
    super(sessionId, userId, orgId, language, portfolioId, stepId, email, mobileNumber);
  }

  /** The name the portal user is known by: the e-mail address. */
  public String getPortalUserName() {
    return getEmail();
  }

  /** The remote provider types the portal allows (issue Q to complete). */
  public Long getAllowedProviderTypes(Connection connection) {
    throw new UnsupportedOperationException("The remote providers of the portal are not built yet (issue Q).");
  }
}
