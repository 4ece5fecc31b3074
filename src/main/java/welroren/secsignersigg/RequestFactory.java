/*
 * Turns a generic incoming request into the handler for its URL kind. The URL tests run in a fixed
 * order and the first match wins. A page with a class name is built reflectively, while a page
 * without one, and any URL matching no test, come back as the same request object. When a new
 * handler replaces the input, or a branch throws, the input is released in the finally block.
 */
package welroren.secsignersigg;

import welroren.secsignerext.*;

public class RequestFactory
{

  public static HttpRequest createRequest( final HttpRequest p_rRequest )
  {
    final HttpConnection p_rServer = p_rRequest.getServerConnection();
    final RequestPath p_rUrl = p_rRequest.getUrl();
    final RequestParams p_rHeader = p_rRequest.getRequestParams();
    final Long lOrgId = p_rRequest.getOrgId();
    ServiceFactory l_rRequestConfig = null;
    if( p_rRequest instanceof HttpRequest )
    {
      // The session named by the request's cookie; null without login.
      l_rRequestConfig = p_rRequest.getRequestConfig();
    }
    // Starts true so that an exception from any branch also triggers the release; only the two
    // paths that return the input set it to false.
    boolean l_bRequestError = true;
    try
    {
      // The order matters: a URL that answers true to several of these checks goes to the first
      // one listed.
      if( p_rUrl.isPageRequest() )
      {
        // a page of the page table gets its class, the others are files
        if( p_rUrl.getPageClassName() != null )
        {
          return createPage( p_rUrl.getPageClassName(), p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
        }
        l_bRequestError = false;
        return p_rRequest;
      }
      else if( p_rUrl.isRestRequest() )
      {
        return RestRequestLoader.createRestRequest(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isMetricsRequest() )
      {
        return new MetricsRequestHandler(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isMobileAuthRequest() )
      {
        return new MobileAuthRequest(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isApiRequest() )
      {
        return new ApiRequestHandler(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isWebSmsCallback() )
      {
        return new WebSmsCallbackRequest(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isOidcRequest() )
      {
        return new OidcRequestHandler(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isEidRequest() )
      {
        return new EidRequestHandler(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else
      {
        l_bRequestError = false;
        return p_rRequest;
      }
    }
    finally
    {
      // the original request is released once a specialised request replaces it
      if( l_bRequestError )
      {
        p_rRequest.release();
      }
    }
  }

  /** A new page of the class, created as the REST loader creates its resources. */
  private static HttpRequest createPage( final String p_sClassName, final HttpConnection p_rServer,
    final RequestParams p_rHeader, final RequestPath p_rUrl, final Long lOrgId, final ServiceFactory p_rRequestConfig )
  {
    try
    {
      // asSubclass throws ClassCastException when the class does not extend RestResourceBase; that
      // is not a ReflectiveOperationException, so it leaves this method unwrapped.
      return RestRequestLoader.instantiateRestRequest(
        Class.forName( p_sClassName ).asSubclass( RestResourceBase.class ), p_rServer, p_rHeader, p_rUrl, lOrgId,
        p_rRequestConfig );
    }
    catch( final ReflectiveOperationException e )
    {
      // Reflective failures become an unchecked exception that keeps the cause, so createRequest
      // need not declare them.
      throw new IllegalStateException( "Cannot create the page " + p_sClassName + ": " + e, e );
    }
  }
}
