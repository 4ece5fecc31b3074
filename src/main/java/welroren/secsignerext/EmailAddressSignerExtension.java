/*
 * Signer extension for an external recipient known only by an email address. It adds that address
 * as a placeholder variable and adds the matching placeholder token to the recipients.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Email Signer extension. By default no information needs to be added but the
 * given email address.
 */
public class EmailAddressSignerExtension extends SignerExtension
{
  
  @Override
  public Map<String, String> buildSignerVariables( WorkflowMailer mailer, RequestContext session, Connection appCon, 
    WorkflPortfolio portfolio, Long stepNbr, int eventCd, IdProfile wfsigner, WflPfStepSigner stepSigner )
    throws WorkflowException, ApiException, SQLException
  {
    Map<String, String> variables = super.buildSignerVariables( mailer, session, appCon, 
      portfolio, stepNbr, eventCd, wfsigner, stepSigner );
    
    // The base variables are built from the signer name; this adds the recipient email under its
    // own key.
    variables.put( "SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", getRecipientEmail() );
    return variables;
  }

  @Override
  public Set<String> buildSignerRecipients( WorkflowMailer mailer, RequestContext session, Connection appCon, 
    WorkflPortfolio portfolio, Long stepNbr, int eventCd, IdProfile wfsigner, Map<String, String> variables )
    throws WorkflowException, ApiException, SQLException
  {
    Set<String> recipients = super.buildSignerRecipients( mailer, session, appCon, 
      portfolio, stepNbr, eventCd, wfsigner, variables );
    
    // The token is the percent-wrapped key set in buildSignerVariables, not the address itself.
    recipients.add( "%SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS%" );
    return recipients;
  }
  
  /**
   * Being external also makes isInternal false, because the base class derives isInternal from
   * this method.
   */
  @Override
  public boolean isExternal()
  {
    return true;
  }
}
