package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;

/**
 * Retrieve archive documents and verification reports.
 */
public class ArchiveDownloadPage extends RestResourceBase
{
  /** reference object to sync ArchiveDownloadPage */
  private static final Object DOWNLOAD_LOCK = new Object();

  public ArchiveDownloadPage( HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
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
  protected void doGet( RequestContext session, Connection appCon )
    throws ApiException
  {
    if( hasPathElement( "Download" ) && hasPathElement( "Document" ) ) {
      if( getPathElementCount() != 3 )
        throw invalidPathException();
  
      try {
        // the lock ensures that no double download for one archive document may occur by double clicking the download button
        synchronized(ArchiveDownloadPage.DOWNLOAD_LOCK) {
          responseData = buildDocumentDownload( getPathElementId( 0 ), session, appCon );
        }
      } catch( ArchiveJsonException e ) {
        throw badRequestException( "Cannot parse archive document JSON." );
      }
    } else if( hasPathElement( "Download" ) && hasPathElement( "Report" ) ) {
      if( getPathElementCount() != 3 )
        throw invalidPathException();
  
      responseData = buildReportDownload( getPathElementId( 0 ), session, appCon );
    } else {
      throw invalidPathException();
    }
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

  /**
   * Build the download content for an Archive Document.
   * @param archiveDocId Archive document id
   * @param session RestSession
   * @param appCon Database connection
   * @return JSON data containing the File and showing the archive document download.
   * @throws ApiException At REST errors
   * @throws ArchiveJsonException At JSON errors on parsing query
   */
  private final Map<String, Object> buildDocumentDownload( Long archiveDocId, RequestContext session, Connection appCon )
    throws ApiException, ArchiveJsonException
  {
    ArchPortfolioDao archPfDao = new ArchPortfolioDao( session, getArchiveConfig() );
    ArchDocumentDao archDocDao = new ArchDocumentDao( session, getArchiveConfig() );
    ArchDocument archDoc = archDocDao.findById( archiveDocId, appCon );
    if( archDoc == null )
      throw objectNotFoundException( "ArchDocument", archiveDocId );
    ArchPortfolio archPf = archPfDao.findById( archDoc.getPortfolioId(), appCon );
    if( archPf == null || !archPf.getOrgUnitId().equals( getOrgUnitId() ) )
      throw objectNotFoundException( "ArchPortfolio", archDoc.getPortfolioId() );
    checkPortfolioOwner( archPf, session, appCon );
    Long fetchCount = ArchDocumentDao.getDownloadCount( archDoc );
    Boolean alwaysAllowD = getBooleanParam( "alwaysAllowDownload" );

    // fetch check
    if( fetchCount > 0L && ( alwaysAllowD == null || !alwaysAllowD ) )
      throw new ApiException( "Cannot download document as it was already downloaded.", 403 );

    // get File
    HttpResponse file = new HttpResponse( archDoc.getContent(), archDoc.getFileName() );
    // add File to memory structure
    Map<String, Object> responseMap = new HashMap<String, Object>();
    responseMap.put( "download", file );

    updateDownloadCounts( appCon, session, archPfDao, archPf, archDoc );
    return responseMap;
  }

  /**
   * Build the download content for an ArchivePortfolio report.
   * @param archiveDocId Archive document id
   * @param session RestSession
   * @param appCon Database connection
   * @return JSON data containing the File and showing the archive report download.
   * @throws ApiException At REST errors
   */
  private final Map<String, Object> buildReportDownload( Long archiveDocId, RequestContext session, Connection appCon )
    throws ApiException
  {
    ArchPortfolioDao archPfDao = new ArchPortfolioDao( session, getArchiveConfig() );
    ArchDocumentDao archDocDao = new ArchDocumentDao( session, getArchiveConfig() );
    ArchDocument archDoc = archDocDao.findById( archiveDocId, appCon );
    if( archDoc == null )
      throw objectNotFoundException( "ArchDocument", archiveDocId );
    ArchPortfolio archPf = archPfDao.findById( archDoc.getPortfolioId(), appCon );
    if( archPf == null || !archPf.getOrgUnitId().equals( getOrgUnitId() ) )
      throw objectNotFoundException( "ArchDocument", archiveDocId );
    checkPortfolioOwner( archPf, session, appCon );

    // get File
    if( archDoc.getReport() == null )
      throw new ApiException( "Cannot download report: No report available" );

    String filename = FileUtil.getBaseName( archDoc.getFileName() ) + "-verification-report.pdf";
    HttpResponse file = new HttpResponse( archDoc.getReport(), filename );
    // add File to memory structure
    Map<String, Object> responseMap = new HashMap<String, Object>();
    responseMap.put( "download", file );

    updateDownloadCounts( appCon, session, archPfDao, archPf, null );
    return responseMap;
  }

  /**
   * When the document was downloaded, different counter must be increased.
   * @param appCon Application database connection
   * @param session REST session
   * @param archPfDao Portfolio Dao
   * @param archPf Portfolio to update
   * @param archDoc Archive document or null
   * @throws ApiException if increment or update is not possible
   */
  private final void updateDownloadCounts( Connection appCon, RequestContext session, ArchPortfolioDao archPfDao, ArchPortfolio archPf, ArchDocument archDoc )
    throws ApiException
  {
    Boolean updateFetch = getBooleanParam( "updateFetchCount" );

    // update fetch values for document as well for portfolio
    if( (updateFetch == null || updateFetch) && sessionContext.hasDataAccessRight( "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", session, appCon ) ) {
      // update add fetch value and calc hash
      archPf.setFetchValue( getFetchValue() );
      archPf.setHash( BooleanUtil.hash( archPf.getHashInput() ) );

      // increase document download counter
      if( archDoc != null ) {
        ArchDocumentDao archDocDao = new ArchDocumentDao( session, getArchiveConfig() );
        try {
          archDocDao.updateDownloadCount( archDoc, ArchDocumentDao.getDownloadCount( archDoc ) + 1, appCon );
        }
        catch( JSONPortOptionsException | WorkflowException | SQLException | ArchiveJsonException e ) {
          Log.error( e, "Cannot update download count of ArchDocument with ID " + archDoc.getId() );
          throw internalErrorException( "Cannot update download count of ArchDocument with ID " + archDoc.getId(), e );
        }
      }

      // increase portfolio download counter and update in database
      try {
        archPfDao.update( archPf, appCon );
      }
      catch( JSONPortOptionsException | WorkflowException | SQLException e ) {
        Log.error( e, "Cannot update fetch count of ArchPortfolio with ID " + archPf.getId() );
        throw internalErrorException( "Cannot update fetch count of ArchPortfolio with ID " + archPf.getId(), e );
      }
    }
  }

  /**
   * Check if download is user authorized or if read access for archives is granted.
   * @param archPf Portfolio that belongs to an archive document.
   * @param session REST session
   * @param appCon Application database connection.
   * @throws ApiException if check fails.
   */
  private final void checkPortfolioOwner( ArchPortfolio archPf, RequestContext session, Connection appCon )
    throws ApiException
  {
    if( archPf.getOwnerId().longValue() != sessionContext.getUser().getId().longValue() )
      checkDataAccessRight( "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", session, appCon );
  }
}
