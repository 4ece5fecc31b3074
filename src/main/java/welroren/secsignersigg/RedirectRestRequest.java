package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import welroren.secsignerext.*;

/**
 * Request handler for simple redirects.
 */
public class RedirectRestRequest extends BaseRestHandler
{

  /**
   * The path this request should redirect to
   */
  private final String redirectPath;

  /**
   * The status code for the redirect request
   */
  private final int redirectStatus;

    /**
     * Creates new RestHandler.
     *
     * @param p_rServerConnection the connection to the server
     * @param p_rHeader the request header
     * @param p_rUrl the request url
     * @param p_lOrgId id of the org to query
     * @param p_rRequestConfig required config
     * @param p_sRedirectPath the redirect path
     * @param p_nRedirectStatus the status code for the redirect header
     */
    public RedirectRestRequest( HttpConnection p_rServerConnection,
                                RequestParams p_rHeader, RequestPath p_rUrl,
                                Long p_lOrgId, ServiceFactory p_rRequestConfig,
                                String p_sRedirectPath,
                                int p_nRedirectStatus )
    {
        // Path and status are stored as given, without checks.
        super( p_rServerConnection, p_rHeader, p_rUrl, p_lOrgId, p_rRequestConfig );

        redirectPath = p_sRedirectPath;
        redirectStatus = p_nRedirectStatus;
    }

  @Override
  protected Set<Integer> getAllowedCodes()
  {
    // No codes are allowed and every CRUD method throws, because process() sends the redirect for
    // any HTTP method.
    return Collections.emptySet();
  }

  @Override
  protected void loadData( RequestContext p_rContext, Connection p_rConnection )
      throws SQLException, HttpException, ServiceException
  {
    throw unsupportedMethod();
  }

  @Override
  protected void saveData( RequestContext p_rContext, Connection p_rConnection )
      throws SQLException, HttpException, ServiceException
  {
    throw unsupportedMethod();
  }

  @Override
  protected void deleteData( RequestContext p_rContext, Connection p_rConnection )
      throws SQLException, HttpException, ServiceException
  {
    throw unsupportedMethod();
  }

  @Override
  public StringBuilder getResponseBody()
  {
    // No body is rendered; the redirect itself is the response.
    return null;
  }

  @Override
  protected void process()
  {
    try
    {
      // A failure is only logged. No other response is attempted afterwards.
      redirect( redirectPath, redirectStatus,null );
    }
    catch ( Throwable e )
    {
      Log.exception( e );
      Log.error( "REST url '" + requestUrl +
             "' is not valid. Rollback SecPKI's data base during a SecSign ID REST request due to " +
             e.getMessage() );
    }
  }
}
