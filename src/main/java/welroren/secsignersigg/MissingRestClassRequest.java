/*
 * Answers a request whose URL matched no handler class. The load, save and delete steps all throw
 * unsupportedMethod and no status codes are allowed, so the work happens only in process. It logs
 * the cause, opens a connection, and either sends a 404 for a REST endpoint or passes the URL to
 * page handling. Any throwable turns into a 500 followed by a rollback, and the finally block
 * finishes the request and closes the connection on every path.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import welroren.secsignerext.*;

/**
 * Empty request handler for returning missing classes
 */
public class MissingRestClassRequest extends BaseRestHandler
{


    /**
     * The exception that occurred while processing this request
     */
    private final ClassNotFoundException notFoundCause;

    public MissingRestClassRequest( HttpConnection p_rServerConnection, RequestParams p_rHeader, RequestPath p_rUrl,
                                    Long p_lOrgId, ServiceFactory p_rRequestConfig, ClassNotFoundException p_eNotFoundCause )
    {
        super( p_rServerConnection, p_rHeader, p_rUrl, p_lOrgId, p_rRequestConfig );
        // May be null, because RestRequestFactory passes null when it tried no candidate class;
        // that is why the messages below check it.
        notFoundCause = p_eNotFoundCause;
    }

    @Override
    protected Set<Integer> getAllowedCodes()
    {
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
        return null;
    }

    @Override
    protected void process()
    {
        final Throwable p_eException = notFoundCause;
        Log.exception( p_eException );

        final RequestContext l_rContext = RequestContext.getInstance();
        // Declared outside the try so the catch and finally blocks can reach it; it stays null if
        // openConnection fails, and that null is then handed to sendError and rollback.
        Connection l_rConnection = null;
        try
        {
            l_rConnection = l_rContext.openConnection();

            final ServiceFactory l_rRequestConfig = getRequestConfig();

            // Without a request config, or with one that is not a REST endpoint, the URL is
            // treated as a page path with its query instead of as an error.
            if ( null != l_rRequestConfig && l_rRequestConfig.isRestEndpoint() )
            {
                // Only the first 2048 characters of the URL go into the log and the error body,
                // which bounds their size for long URLs.
                Log.error( "REST url '" + HtmlTemplateUtils.truncate( requestUrl.toString(), 2048 ) +
                  "' is not valid because a corresponding " +
                  "class " + ( null != notFoundCause ? notFoundCause.getMessage() : "" ) + " could not be found. Rollback SecPKI's " +
                  "data base during a SecSign ID REST request." );
                sendError( (HttpURLConnection.HTTP_NOT_FOUND),
                   "REST url '" + HtmlTemplateUtils.truncate( requestUrl.toString(), 2048 ) +
                     "' is not valid. A corresponding class could not be found due to wrong name.",
                   notFoundCause,
                   null, l_rConnection );
            }
            else
            {
                handlePageRequest( requestUrl.getPath(), requestUrl.getQuery(), getTargetOrgId(), l_rConnection );
            }

            l_rContext.closeConnection( l_rConnection );
        }
        catch ( final Throwable e )
        {
            Log.exception( e );
            Log.error( "REST url '" + requestUrl +
                     "' is not valid. Rollback SecPKI's data base during a SecSign ID REST request due to " +
                     e.getMessage() );
            sendError( (HttpURLConnection.HTTP_INTERNAL_ERROR),
               e.getMessage(),
               e,
               null,
               l_rConnection);

            // Rollback runs after the 500 is sent, so the client already has its error even if the
            // rollback itself throws.
            l_rContext.rollback( l_rConnection, e );
        }
        finally
        {
            finishRequest();
            l_rContext.closeConnection( l_rConnection );
        }
    }
}
