package welroren.secsignersigg;

import welroren.secsignerext.BaseRequestHandler;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServiceFactory;

/**
 * The request handler base as the handlers of this package name its hook: process() answers the
 * request.
 */
public abstract class AbstractWebRequest extends BaseRequestHandler
{

  protected AbstractWebRequest( HttpConnection p_rServerConnection, RequestParams p_rHeader, RequestPath p_rUrl,
                                Long p_lOrgId, ServiceFactory p_rRequestConfig )
  {
    super( p_rServerConnection, p_rHeader, p_rUrl, p_lOrgId, p_rRequestConfig );
  }

  /** Answers the request. */
  protected abstract void process();

  @Override
  protected void service()
  {
    process();
  }
}
