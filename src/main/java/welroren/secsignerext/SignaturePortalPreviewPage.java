/*
 * Read-only REST resource for the signature portal preview. A GET without path elements returns no
 * data, and POST and DELETE are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

/**
 * Signature Portal preview REST Resource.
 */
public class SignaturePortalPreviewPage extends RestResourceBase
{
  public SignaturePortalPreviewPage( HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory )
  {
    super( connection, params, path, orgId, serviceFactory );
  }

  @Override
  protected Set<Integer> getAllowedCodes()
  {
    return readCodes;
  }
  
  @Override
  public boolean canPreview()
  {
    // External session contexts may always preview; any other context must exist and be logged in,
    // so a null context gives false.
    if( sessionContext instanceof ExternalSessionContext )
      return true;
    return sessionContext != null ? sessionContext.isLoggedIn() != false : false;
  }
  
  @Override
  protected void doGet( RequestContext session, Connection appCon )
    throws ApiException
  {
    // Only an empty path is accepted; the request then succeeds without putting anything in
    // responseData.
    if( hasPathElements() )
      throw invalidPathException();
  }

  @Override
  protected void doPost( RequestContext session, Connection appCon )
    throws ApiException
  {
    throw methodNotSupportedException();
  }

  @Override
  protected void doDelete( RequestContext session, Connection appCon )
    throws ApiException
  {
    throw methodNotSupportedException();
  }

  @Override
  public StringBuilder render()
  {
    return null;
  }
}
