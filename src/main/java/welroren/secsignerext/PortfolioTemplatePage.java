/*
 * REST page with no behaviour of its own: construction and all handling come from
 * PortfolioTemplateBase.
 */
package welroren.secsignerext;

public class PortfolioTemplatePage extends PortfolioTemplateBase
{

  public PortfolioTemplatePage( HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
    ServiceFactory serviceFactory )
  {
    super( connection, params, path, orgId, serviceFactory );
  }
}
