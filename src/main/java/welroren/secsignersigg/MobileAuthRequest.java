package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

import welroren.secsignerext.*;

/**
 * Request by SecSignApp mobile application.
 */
public class MobileAuthRequest extends AbstractWebRequest
{

  /**
   * Create mobile auth request.
   * @param p_rServerConnection Open connection to server.
   * @param p_rHeader Loaded request header.
   * @param p_rUrl Parsed url of current request.
   * @param p_lOrgId Id of the organization to handle the request for
   * @param p_rRequestConfig The configuration of the current request
   */
  protected MobileAuthRequest( HttpConnection p_rServerConnection, RequestParams p_rHeader,
      RequestPath p_rUrl, Long p_lOrgId, ServiceFactory p_rRequestConfig )
  {
    super( p_rServerConnection, p_rHeader, p_rUrl, p_lOrgId, p_rRequestConfig );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void process()
  {
    processMobileRequest();
  }

  /**
   * Process mobile request.
   */
  private final void processMobileRequest()
  {
    final RequestContext l_rContext = RequestContext.getInstance();
    // Without the license flag the request is only logged. No connection is opened and nothing is
    // sent here.
    if( !l_rContext.getLicense().isMobileAuthEnabled() )
    {
      Log.error( "The mobile authentication is not enabled in the license file." );
      return;
    }
    Connection l_rConnection = null;
    try
    {
      // One transaction per mobile request. Auto-commit is off so that the commit below, or the
      // rollback, covers all work on this connection.
      l_rConnection = l_rContext.getBroker( "secpkidb" ).getConnection();
      l_rConnection.setAutoCommit( false );
      // The open connection is not handed on; proxyHttpRequest receives null.
      proxyHttpRequest( null );
      l_rConnection.commit();
    }
    catch( Exception e )
    {
      Log.exception( e );
      Log.error( "Rollback SecPKI's data base during a SecSignApp request due to: " +
             e.getMessage() );
      try
      {
        // Also runs when getting the connection failed, in which case l_rConnection is still null.
        l_rContext.getTransactionManager().rollback( l_rConnection, e );
      }
      catch( SQLException f )
      {
        Log.exception( f );
        Log.error( "Rollback SecPKI's data base during a SecSignApp request failed due to: " +
               f.getMessage() );
      }
    }
    finally
    {
      // Runs on every path, including when l_rConnection is null.
      l_rContext.getBroker( "secpkidb" ).releaseConnection( l_rConnection );
    }
  }

  /**
   * Hand the request body to a mobile HTTP thread and return its response.
   * @param p_rConnection Open SQL connection.
   * @throws ParseException Invalid request input
   * @throws IOException Failed to communicate properly via HTTP
   */
  private final void proxyHttpRequest( Connection p_rConnection )
      throws ParseException, IOException
  {
    final byte[] l_aBody = getRequestParams().getBody();
    // Only a null body is rejected. An empty array is proxied as it is.
    if( null == l_aBody )
    {
      throw new ParseException( "The SecSignApp request has an empty body.", 0 );
    }
    final ByteArrayInputStream l_rInputStream = new ByteArrayInputStream( l_aBody );
    final ByteArrayOutputStream l_rOutputStream = new ByteArrayOutputStream();
    // Replays the body to a MobileHttpThread through an in-memory socket. Its whole response is
    // collected in l_rOutputStream.
    final MobileHttpThread l_rHttpThread
      = new MobileHttpThread( RequestContext.getInstance().getMobileServer(),
                  new MobileHttpSocket( l_rInputStream, l_rOutputStream ),
                  getOrgId(), this );
    l_rHttpThread.setName("MobHttpReq-" + ThreadNames.idOf( l_rHttpThread ) + ">" + ThreadNames.current());
    l_rHttpThread.start();
    try
    {
      // join blocks until the thread ends, so the collected bytes are complete before they are
      // sent with status 200. Any failure here, including interruption, becomes an IOException,
      // which makes processMobileRequest roll back.
      l_rHttpThread.join();
      sendResponse( HttpURLConnection.HTTP_OK, l_rOutputStream.toByteArray() );
    }
    catch ( Exception p_eException )
    {
      Log.exception( p_eException );
      throw new IOException( "Could not return the response via HTTP to the SecSignApp." );
    }
  }

  /**
   * Simulate a HTTP connection via sockets.
   */
  private class MobileHttpSocket extends HttpRequestProcessor
  {

    /**
     * Create new custom socket instance.
     * @param p_rInputStream InputStream data source from the SecSignApp mobile app.
     * @param p_rOutputStream OutputStream for the response to be sent to the SecSignApp mobile app.
     */
    private MobileHttpSocket( final ByteArrayInputStream p_rInputStream, final ByteArrayOutputStream p_rOutputStream )
    {
      super( p_rInputStream, p_rOutputStream );
    }

    @Override
    public InetAddress getLocalAddress()
    {
      // Reports this web request's real server and client addresses, because the in-memory streams
      // have none of their own.
      return MobileAuthRequest.this.getLocalAddress();
    }

    @Override
    public InetAddress getInetAddress()
    {
      return MobileAuthRequest.this.getClientAddress();
    }
  }
}
