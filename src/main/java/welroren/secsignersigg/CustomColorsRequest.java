/*
 * Binds the settings request's load, save and delete steps to the custom-colour helpers it
 * inherits, and renders the custom colours pattern template as the page body.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServiceFactory;

public class CustomColorsRequest extends SettingsRequestBase
{
  
  public CustomColorsRequest( HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory )
  {
    super( connection, params, path, orgId, serviceFactory );
  }
  
  @Override
  protected void loadData( RequestContext p_rContext, Connection p_rConnection ) throws ServiceException
  {
    // Merges the loaded colours into responseData instead of replacing the map, so entries already
    // placed there stay in the response.
    responseData.putAll( loadCustomColors( p_rContext, p_rConnection ) );
  }
  
  @Override
  protected void saveData( RequestContext p_rContext, Connection p_rConnection )
      throws HttpException, SQLException
  {
    // The whole request parameter set is handed over, and picking the colour fields out of it is
    // left to the helper.
    saveCustomColors( getRequestParameters(), p_rContext, p_rConnection );
  }
  
  @Override
  protected void deleteData( RequestContext p_rContext, Connection p_rConnection )
      throws HttpException, SQLException
  {
    deleteCustomColors( p_rContext, p_rConnection );
  }
  
  @Override
  public StringBuilder getResponseBody()
  {
    return loadTemplate( "pattern/pattern_custom_colors.html" );
  }
}
