package welroren.secsignersigg;

/**
 * Picks the handler for an incoming request by URL kind. Checks run in this fixed order and the
 * first match wins.
 */
public class RequestFactory
{

  public static WebRequest createRequest( final WebRequest p_rRequest )
  {
    final WebServerConnection p_rServer = p_rRequest.getServerConnection();
    final HttpRequestUrl p_rUrl = p_rRequest.getUrl();
    final RequestParams p_rHeader = p_rRequest.getRequestParams();
    final Long lOrgId = p_rRequest.getOrgId();
    RequestConfig l_rRequestConfig = null;
    if( p_rRequest instanceof AbstractWebRequest )
    {
      // Only an AbstractWebRequest carries a config. For any other request the handlers receive
      // null.
      l_rRequestConfig = ((AbstractWebRequest) p_rRequest).getRequestConfig();
    }
    // Stays true whenever a new handler is returned, and also when a handler constructor throws,
    // so in both cases the original is released. It is cleared only when the original itself is
    // returned.
    boolean l_bRequestError = true;
    try
    {
      // Page requests and unmatched URLs return the original request unchanged and unreleased.
      if( p_rUrl.isPageRequest() )
      {
        l_bRequestError = false;
        return p_rRequest;
      }
      else if( p_rUrl.isRestRequest() )
      {
        return RestRequestFactory.createRestRequest(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isCertificateRequest() )
      {
        return new CertificateRequestHandler(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isGroupRequest() )
      {
        return new GroupRequestHandler(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isLicenseRequest() )
      {
        return new LicenseRequestHandler(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isDeviceRequest() )
      {
        return new DeviceRequestHandler(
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
      else if( p_rUrl.isSessionRequest() )
      {
        return new SessionRequestHandler(
          p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if ( p_rUrl.isReportRequest() )
      {
        return new ReportRequestHandler(
            p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if ( p_rUrl.isSignatureCreateRequest() || p_rUrl.isSignatureStatusRequest() || p_rUrl.isSignatureDocumentRequest() )
      {
        return new SignatureRequestHandler(
            p_rServer, p_rHeader, p_rUrl, lOrgId, l_rRequestConfig );
      }
      else if( p_rUrl.isWebSmsCallback() )
      {
        return new WebSmsCallbackRequest(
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

}
