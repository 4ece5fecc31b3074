package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import welroren.secsignersigg.CollectionUtils;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Base signer extension
 *
 */
public class SignerExtension
{
  private String recipientName;
  private String recipientEmail;

  /**
   * Set recipient name to put information into.
   *
   * @param recipientName Recipient name
   */
  public void setSignerName( String recipientName )
  {
    this.recipientName = recipientName;
  }

  /**
   * @return the recipient name to put information into.
   */
  public String getSignerName()
  {
    return recipientName;
  }

  /**
   * @return the recipient Email address to put information into.
   */
  public String getRecipientEmail()
  {
    return recipientEmail;
  }

  /**
   *
   * @param recipientEmail recipientEmail
   */
  public void setEmailAddress( String recipientEmail )
  {
    this.recipientEmail = recipientEmail;
  }

  /**
   *
   * @param mailer mailer
   * @param session session
   * @param appCon Database connection
   * @param portfolio Portfolio that is send
   * @param stepNbr Portfolio workflow step
   * @param eventCd portfolio event code
   * @param wfsigner portfolio Signer
   * @param stepSigner step signer data
   * @return placeholder variables for the signer.
   * @throws WorkflowException at database errors
   * @throws ApiException at ApiExceptions
   * @throws SQLException at database errors
   */
  public Map<String, String> buildSignerVariables( WorkflowMailer mailer, RequestContext session, Connection appCon,
    WorkflPortfolio portfolio, Long stepNbr, int eventCd, IdProfile wfsigner, WflPfStepSigner stepSigner )
    throws WorkflowException, ApiException, SQLException
  {
    Map<String, String> variables = mailer.buildPlaceholders( portfolio, stepNbr, getSignerName(),
      eventCd, false, session, appCon );
    mailer.fillSignerPlaceholders( getSignerName(), wfsigner, null, portfolio, variables, session, appCon );
    variables.put( "DOCUMENT_NAMES", CollectionUtils.joinToString(
            mailer.getCachedDocumentNames( portfolio, stepNbr, true, false, session, appCon ), ", " ) );
    return variables;
  }

  /**
   *
   * @param mailer mailer
   * @param session session
   * @param appCon Database connection
   * @param portfolio Portfolio that is send
   * @param stepNbr Portfolio workflow step
   * @param eventCd portfolio event code
   * @param wfsigner portfolio Signer
   * @param variables variables
   * @return recipients of the signer.
   * @throws WorkflowException at database errors
   * @throws ApiException at ApiExceptions
   * @throws SQLException at database errors
   */
  public Set<String> buildSignerRecipients( WorkflowMailer mailer, RequestContext session, Connection appCon,
    WorkflPortfolio portfolio, Long stepNbr, int eventCd, IdProfile wfsigner, Map<String, String> variables )
    throws WorkflowException, ApiException, SQLException
  {
    Set<String> recipients = new HashSet<String>();

    mailer.addRemovePlaceholders( getSignerName(), portfolio, stepNbr, variables, recipients, session, appCon );

    return recipients;
  }

  public boolean isExternal()
  {
    return false;
  }

  public boolean isInternal()
  {
    return !isExternal();
  }
}
