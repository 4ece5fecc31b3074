package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignerext.AuthenticationService;
import welroren.secsignerext.Log;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.WorkflowException;

/**
 * Stand-in for the mobile-app server, a server outside this project: it logs the users of the
 * app in with their credentials, checked against the accounts of the server's database (table
 * UserAccount), and answers with the result code: 0 OK, 5 CR_AUTHENTICATION_FAILED for a wrong
 * password, 21 USER_ID_NOT_FOUND, -1 OTHER_ERROR when the database fails.
 */
public class MobileAppServer
{

  public ServerResponse login( CredentialsMessage p_rCredentials, Long p_lOrgId )
  {
    RequestContext l_rContext = RequestContext.getInstance();
    Connection l_rConnection = null;
    int l_nResult;
    try
    {
      l_rConnection = l_rContext.openConnection();
      Long l_lUserId = new AuthenticationService().checkPassword( p_rCredentials.getUserID(), p_rCredentials.getPassword(),
                                                                  l_rConnection );
      l_nResult = null == l_lUserId ? 21 : 0;
    }
    catch( WorkflowException e )
    {
      l_nResult = 5;
    }
    catch( SQLException e )
    {
      Log.exception( e, "Cannot log in the mobile app user." );
      l_nResult = -1;
    }
    finally
    {
      l_rContext.closeConnection( l_rConnection );
    }
    Log.info( "Mobile app log-in of '" + p_rCredentials.getUserID() + "' (org " + p_lOrgId + "): "
              + ServerResponse.errorName( l_nResult ) );
    return new ServerResponse( l_nResult );
  }
}
