/*
 * Handles a delivery-report callback from the SMS provider: it parses the JSON body, requires four
 * fields, and logs the outcome at info level. Nothing is written to a database and no response
 * body is produced in this class; every invalid input just logs an error and returns.
 */
package welroren.secsignersigg;

import welroren.secsignerext.*;

public class WebSmsCallbackRequest extends AbstractWebRequest
{

  /**
   * Initialize the WebSmsCallbackRequest class.
   * @param p_rServerConnection Open connection to server.
   * @param p_rHeader Loaded request header.
   * @param p_rUrl Parsed url of current request.
   * @param p_rRequestConfig The configuration of the current request
   * @param p_lOrgId Id of the organization to handle the request for
   */
  protected WebSmsCallbackRequest( final HttpConnection p_rServerConnection,
                           final RequestParams p_rHeader,
                           final RequestPath p_rUrl,
                           final Long p_lOrgId,
                           final ServiceFactory p_rRequestConfig )
  {
    super( p_rServerConnection, p_rHeader, p_rUrl, p_lOrgId, p_rRequestConfig );
  }

  /**
   * Process SMS callback from websms.at provider.
   * @see AbstractWebRequest#process()
   */
  @Override
  protected void process()
  {
    handleSmsCallback();
  }

  /**
   * Handle WebSMS callback.
   */
  private final void handleSmsCallback()
  {
    final JsonObject l_rPostData = JsonObject.parse( getRequestParams().getJson() );
    // A null parse result means the body held no usable JSON, and the request ends after logging.
    if( null == l_rPostData )
    {
      Log.error( "The websms.at notification callback request does not contain JSON data in "+
               "its body." );
      return;
    }
    // The four required fields are checked in this order and the first missing one stops
    // processing, so a body lacking both sentOn and deliveredOn logs only the sentOn error.
    final String l_sSenderAddress = l_rPostData.getString( "senderAddress" );
    if( null == l_sSenderAddress )
    {
      Log.error( "The websms.at notification callback does not contain senderAddress: "+
               l_rPostData );
      return;
    }
    final String l_sDeliveryReportMessageStatus =
      l_rPostData.getString( "deliveryReportMessageStatus" );
    if( null == l_sDeliveryReportMessageStatus )
    {
      Log.error( "The websms.at notification callback does not contain "+
               "deliveryReportMessageStatus: "+
               l_rPostData );
      return;
    }
    final String l_sSentOn = l_rPostData.getString( "sentOn" );
    if( null == l_sSentOn )
    {
      Log.error( "The websms.at notification callback does not contain sentOn: "+
               l_rPostData );
      return;
    }
    final String l_sDeliveredOn = l_rPostData.getString( "deliveredOn" );
    if( null == l_sDeliveredOn )
    {
      Log.error( "The websms.at notification callback does not contain deliveredOn "+
             ": "+ l_rPostData );
      return;
    }
    // clientMessageId is optional and not checked; when it is absent, string concatenation prints
    // it as null in the log line.
    final String l_sClientMessageId = l_rPostData.getString( "clientMessageId" );
    // Logged values come from the provider's body unchanged; only their presence is checked, not
    // their format.
    Log.info( "Received notification from websms.at. The SMS to '"+ l_sSenderAddress +
           "' sent on '"+ l_sSentOn +
           "' has been delivered on '"+ l_sDeliveredOn +
           "' with status '"+ l_sDeliveryReportMessageStatus +
           "' and client message ID '"+ l_sClientMessageId +
           "'." );
  }

}
