/*
 * Signer extension that puts a signature editor link for the step signer into the mail
 * placeholders and adds no recipients of its own.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.secsignersigg.CollectionUtils;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Signature url Signer extension. Adds the signature url for the step signer
 * to the placeholders and adds no recipients.
 */
public class SignatureUrlSignerExtension extends SignerExtension
{
  
  @Override
  public Map<String, String> buildSignerVariables( WorkflowMailer mailer, RequestContext session, Connection appCon, 
    WorkflPortfolio portfolio, Long stepNbr, int eventCd, IdProfile wfsigner, WflPfStepSigner stepSigner )
    throws WorkflowException, ApiException, SQLException
  {
    // Unlike the base class, the placeholders are keyed to the recipient email rather than the
    // signer name, and fillSignerPlaceholders gets the step signer instead of the workflow signer.
    Map<String, String> variables = mailer.buildPlaceholders( portfolio, stepNbr, getRecipientEmail(), 
      eventCd, false, session, appCon );
    mailer.fillSignerPlaceholders( getRecipientEmail(), null, stepSigner, portfolio, variables, session, appCon );
    variables.put( "DOCUMENT_NAMES", CollectionUtils.joinToString(
            mailer.getCachedDocumentNames( portfolio, stepNbr, true, false, session, appCon ), ", " ) );
    // A secret built from the step signer serves as the session id in the editor URL.
    String sessionId = ExternalSessionContext.buildSecret( stepSigner, session, appCon );
    String signUrl = SignatureEditorPage.editorUrl( mailer.getConfigId(), sessionId, null );
    variables.put( "SIGNATURE_PORTAL_EXT_SIGNATURE_URL", signUrl );
    return variables;
  }

  @Override
  public Set<String> buildSignerRecipients( WorkflowMailer mailer, RequestContext session, Connection appCon, 
    WorkflPortfolio portfolio, Long stepNbr, int eventCd, IdProfile wfsigner, Map<String, String> variables )
  {
    // Collections.emptySet returns an immutable set, so callers cannot add recipients to this
    // result.
    return Collections.emptySet();
  }
}
