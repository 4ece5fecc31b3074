package welroren.secsignerext;

import java.sql.Connection;

/**
 * What the signer of a template step does who signs up through the template's permalink: no
 * portfolio yet, so only the approval of the signature (see {@link SigningFlow}).
 */
public class PermalinkSigningFlow extends SigningFlow {

  public PermalinkSigningFlow(Long templateStepId, RequestContext ctx, UserSession user, Connection con) {
    super(null, null, templateStepId, ctx, user, con);
  }
}
