/*
 * Manages an organisation's theme logos and fonts. Loading replaces the response data with two
 * lists, logos and fonts. Saving stores an uploaded logo, a font or both from one request and
 * reports their new ids. Deleting takes the kind and the id from two path segments. Each store
 * change is followed by a refresh of the organisation's text provider on the same connection, so
 * later reads see the new assets.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import welroren.secsignerext.FileUtil;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.HttpResponse;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ResponseBuilder;
import welroren.secsignerext.ServiceFactory;

public class OrgThemeImageRequest extends SettingsRequestBase
{
  
  public OrgThemeImageRequest( HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory )
  {
    super( connection, params, path, orgId, serviceFactory );
  }
  
  @Override
  protected void loadData( RequestContext p_rContext, Connection p_rConnection ) throws ServiceException
  {
    // Assigns a new map rather than merging, so anything placed in responseData earlier is
    // dropped.
    responseData = buildThemeData( p_rContext, p_rConnection );
  }
  
  @Override
  protected void saveData( RequestContext p_rContext, Connection p_rConnection )
      throws HttpException, SQLException, ServiceException
  {
    RequestParams l_rRequestParams = getRequestParams();
    HttpResponse l_rRequestImage = l_rRequestParams.getUploadedFile( "logo_file" );
    // Logo and font are handled independently; a request with neither stores nothing and returns
    // without error.
    if ( l_rRequestImage != null )
    {
      // A logo passes if its content matches one of the listed value sets, or its data URI is SVG,
      // or its file name maps to the icon MIME type. Failing all three rejects it with status 400
      // before anything is stored.
      if( !ValueSetUtil.matchesAny( l_rRequestImage.getContent(),
                                    new int[] {1, 3, 2} ) &&
          !FileUtil.toDataUri( l_rRequestImage.getContent() ).startsWith( "data:image/svg+xml" ) &&
          !"image/x-icon".equals( ResponseBuilder.mimeTypeOf( l_rRequestImage.getFileName() ) ) )
      {
        throw new ServiceException( "Uploaded base64 SAML SP login logo is of an unsupported type.", 400 );
      }
      Long l_lOrgThemeImageId = new OrgThemeImageStore( p_rContext, getSession() )
          .storeImage( l_rRequestImage.getFileName(), null,
              l_rRequestImage.getContent(),
              getTargetOrgId(), p_rConnection );
      responseData.put( "orgthemeimageid", l_lOrgThemeImageId );
      // The type is optional: when it is missing or not accepted by isValidType, the image is
      // still stored but no logo type is recorded.
      String l_sImageType = getParameter( new String[] {"type"} );
      if ( OrgThemeImageStore.isValidType( l_sImageType ) )
      {
        new ThemeLogoTypeStore( p_rContext, getSession() )
            .storeLogoType( l_lOrgThemeImageId, l_sImageType, getTargetOrgId(), p_rConnection );
      }
      p_rContext.getTextProvider( getTargetOrgId() ).refresh( p_rConnection );
    }
    HttpResponse l_rRequestFont = l_rRequestParams.getUploadedFile( "font_file" );
    if ( l_rRequestFont != null )
    {
      // The font value is read from the parameters as is and passed to the store without checks
      // here.
      String l_sFontValue = getParameter( new String[] {"fontValue"} );
      Long l_lOrgThemeFontId = new OrgThemeFontStore( p_rContext, getSession() )
          .storeFont( l_rRequestFont.getFileName(), null,
              l_rRequestFont.getContent(), l_sFontValue, getTargetOrgId(), p_rConnection );
      responseData.put( "orgthemefontid", l_lOrgThemeFontId );
      p_rContext.getTextProvider( getTargetOrgId() ).refresh( p_rConnection );
    }
  }
  
  @Override
  protected void deleteData( RequestContext p_rContext, Connection p_rConnection ) throws
      ServiceException, HttpException, SQLException
  {
    // Expects exactly two path segments, kind then id. For example, Logo/42 deletes image 42 and
    // Font/7 deletes font 7, while any other segment count fails with wrongParameterCount.
    if( getPathParameterCount() == 2 )
    {
      String l_sImageType = getPathParameter( 0 );
      Long l_lImageId = getPathParameterAsLong( 1 );
      // Kind names compare case-sensitively, so logo or FONT fall through to invalidParameter.
      if ( "Font".equals( l_sImageType ) )
      {
        new OrgThemeFontStore( p_rContext, getSession() )
            .delete( l_lImageId, getTargetOrgId(), p_rConnection );
        p_rContext.getTextProvider( getTargetOrgId() ).refresh( p_rConnection );
      }
      else if ( "Logo".equals( l_sImageType ) )
      {
        new OrgThemeImageStore( p_rContext, getSession() )
            .deleteImage( l_lImageId,
                getTargetOrgId(), p_rConnection );
        p_rContext.getTextProvider( getTargetOrgId() ).refresh( p_rConnection );
      }
      else
      {
        throw invalidParameter( "type" );
      }
    }
    else
    {
      throw wrongParameterCount();
    }
  }
  
  private final Map<String, Object> buildThemeData( RequestContext p_rContext, Connection p_rConnection )
      throws ServiceException
  {
    final Map<String, Object> l_aData = new HashMap<>();
    l_aData.put( "logos", loadLogos( p_rContext, p_rConnection ) );
    l_aData.put( "fonts", loadFonts( p_rContext, p_rConnection ) );
    return l_aData;
  }
}
