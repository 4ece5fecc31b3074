package welroren.secsignersigg;

import java.io.IOException;
import java.net.Socket;
import java.text.ParseException;

import welroren.secsignerext.HttpRequest;
import welroren.secsignerext.Log;

/**
 * Serves one message of the mobile app on a socket: it reads the app's credentials message (DER),
 * has the mobile-app server log the user in and writes the server's response message.
 */
public class MobileHttpThread extends Thread
{

  private final MobileAppServer server;
  private final Socket socket;
  private final Long orgId;

  /**
   * @param p_rRequest the web request that carried the message; the socket gives its addresses
   */
  public MobileHttpThread( MobileAppServer p_rServer, Socket p_rSocket, Long p_lOrgId, HttpRequest p_rRequest )
  {
    server = p_rServer;
    socket = p_rSocket;
    orgId = p_lOrgId;
  }

  @Override
  public void run()
  {
    try
    {
      ServerResponse l_rResponse;
      try
      {
        CredentialsMessage l_rCredentials = new CredentialsMessage( 0, 0 );
        l_rCredentials.decode( socket.getInputStream().readAllBytes() );
        l_rResponse = server.login( l_rCredentials, orgId );
      }
      catch( ParseException e )
      {
        Log.warning( "Unreadable message of the mobile app from " + socket.getInetAddress() + ": " + e.getMessage() );
        l_rResponse = new ServerResponse( 1 );
      }
      socket.getOutputStream().write( l_rResponse.encode() );
    }
    catch( IOException | ParseException e )
    {
      Log.exception( e, "Cannot answer the mobile app at " + socket.getInetAddress() + "." );
    }
  }
}
