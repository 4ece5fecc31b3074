package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Settings request for the organization's custom colors. It loads, saves and deletes them and
 * renders the custom-colors pattern template.
 */
public class CustomColorsRequest extends SettingsRequestBase
{
  
  @Override
  protected void loadData( AppContext p_rContext, Connection p_rConnection ) throws ServiceException
  {
    // putAll merges into the existing responseData rather than replacing it.
    responseData.putAll( loadCustomColors( p_rContext, p_rConnection ) );
  }
  
  @Override
  protected void saveData( AppContext p_rContext, Connection p_rConnection )
      throws HttpException, SQLException
  {
    saveCustomColors( getRequestData(), p_rContext, p_rConnection );
  }
  
  @Override
  protected void deleteData( AppContext p_rContext, Connection p_rConnection )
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
