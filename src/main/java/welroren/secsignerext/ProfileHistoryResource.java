/*
 * Returns the profile change history of one SecSign ID, optionally filtered by change type, for
 * read-only requests. doGet chooses the SecSign ID, loads its history through ProfileHistoryDao
 * and adds the ID's name to responseData. A dedicated response handler and buildResponse then
 * produce the output.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class ProfileHistoryResource extends RestResourceBase
{

    public ProfileHistoryResource( HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
            ServiceFactory serviceFactory )
    {
        super( connection, params, path, orgId, serviceFactory );
    }

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return readOnlyMethods;
    }

    @Override
    protected void doGet( RequestContext requestCtx, Connection conn )
        throws WorkflowException, ApiException
    {
        SecSignID secSignID;

        // A named SecSign ID is used only when the caller has the getProfileHistory permission and
        // passes exactly one path value. In every other case, including a caller without the
        // permission who names an ID, the caller's own current SecSign ID is used.
        if( permissionChecker.hasPermission( "welroren.secsignid.rest.v2.ProfileHistory.getProfileHistory", requestCtx, conn ) && getParamCount() == 1 )
        {
            secSignID = findSecSignId( getParamValue( 0 ), true, requestCtx, conn );
        }
        else
            secSignID = permissionChecker.getCurrentSecSignId();

        Long profileChangeType = null;

        if( hasParam( "profileChangeType" ) )
        {
            // Long.valueOf throws NumberFormatException for a non-numeric value, and this method
            // does not catch it. A null filter is passed when the parameter is absent.
            profileChangeType = Long.valueOf( getParam( "profileChangeType" ));
        }

        ProfileHistoryDao profileHistoryDao = new ProfileHistoryDao( requestCtx, getDbContext() );

        Long secSignIDId = secSignID.getId();

        responseData = ProfileHistoryDao.toResponse( profileHistoryDao.getHistory(secSignIDId, profileChangeType, conn ) );
        // The name of the SecSign ID is added next to the history entries so the response shows
        // whose history it is.
        responseData.put("profilehistoryuser", secSignID.getName() );
    }

    @Override
    protected void doPost( RequestContext requestCtx, Connection conn )
            throws ApiException
    {
        // Only reads are supported; POST and DELETE are refused.
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete( RequestContext requestCtx, Connection conn )
            throws ApiException
    {
        throw methodNotAllowed();
    }

    @Override
    public ResponseHandler createResponseHandler(RequestContext requestCtx, Connection conn )
    {
        return new ProfileHistoryResponseHandler( this, conn );
    }

    @Override
    public StringBuilder buildResponse()
    {
        return serializeResponse( responseData, "profile_history", true );
    }


}
