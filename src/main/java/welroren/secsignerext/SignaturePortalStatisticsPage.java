/*
 * Builds organisation-wide statistics for the signature portal and renders them into an HTML
 * pattern. buildStatistics first checks the statistic data right, then counts templates, loads the
 * organisation's portfolios and tallies them by status. It then loads documents and signers for
 * all portfolio ids in two bulk calls, plus one step count per portfolio. Each portfolio's figures
 * are stored in a PortfolioStats keyed by id, and minimum, maximum and average values are derived
 * from these. Last, it counts signature events by signature type from the portfolios' history;
 * every figure goes into one flat map that becomes responseData.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secsignersigg.CollectionUtils;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Signature Portal record REST Resource.
 * Create signature portal statistics details overview.
 */
public class SignaturePortalStatisticsPage extends RestResourceBase
{
  public SignaturePortalStatisticsPage( HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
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
    throws SQLException, WorkflowException, ApiException
  {
    // Statistics are only served on the bare resource path; any extra path element is rejected.
    if( hasPathElements() )
      throw invalidPathException();
    
    responseData = buildStatistics( session, appCon );
  }

  /**
   * The data right check comes first, so without that right nothing is loaded; all results go into
   * res under fixed keys.
   */
  private final Map<String, Object> buildStatistics( RequestContext session, Connection appCon )
    throws ApiException, WorkflowException, SQLException
  {
    String dataRight = "welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic";
    checkDataAccessRight( dataRight, session, appCon );

    Map<String, Object> res = new HashMap<String, Object>();
    Long orgId = getOrgUnitId();

    // Templates are counted with a Workflow query filtered on the organisation and the template
    // flag.
    PermalinkService linkService = new PermalinkService( session, null );
    Workflow workflTemplate = new Workflow();
    workflTemplate.setOrgId( orgId );
    workflTemplate.setTemplate( Boolean.TRUE );
    res.put( "numberoftemplates", linkService.countWorkflows( workflTemplate, appCon ) );
    
    PortfolioUtils portfUtils = new PortfolioUtils( session, null );
    DocumentDao documentDao = new DocumentDao( session, null );
    SignerDao signerDao = new SignerDao( session, null );
    WorkflPfStepDao stepDao = new WorkflPfStepDao( session, null );
    // Selection of the portfolio columns to load
    WorkflPortfolio query = new WorkflPortfolio();
    // This object is handed to the filter as its selection, while the filter itself carries only
    // the organisation id.
    query.setWorkflowId( 1L );
    query.setOwnerId( 1L );
    query.setStatusId( 1 );
    query.setStepCount( 1 );
    query.setModifiedDate( new Date() );
    query.setCreatedAt( new Date() );
    WorkflPortfolio filter = new WorkflPortfolio();
    filter.setOrgId( orgId );
    filter.setSelection( query );
    List<WorkflPortfolio> portfolios = portfUtils.listPortfolios( filter, appCon );
    Map<Long, PortfolioStats> statsMap = new HashMap<Long, PortfolioStats>();
    long numAll = 0;
    long numNotStarted = 0;
    long numFinished = 0;
    long numOrphan = 0;
    long numPending = 0;
    long numDeleted = 0;
    long numCanceled = 0;
    long numRejected = 0;
    long numInvalidated = 0;
    long numError = 0;
    // Starts at the current time and moves back to the earliest portfolio creation date; with no
    // portfolios, or none with a creation date, the current time is reported.
    Date signatureportalDateFrom = new Date();
    numAll = portfolios.size();
    for(WorkflPortfolio portfolio : portfolios) {
      statsMap.put( portfolio.getId(), new PortfolioStats( portfolio ) );
      if(portfolio.getCreated() != null && portfolio.getCreated().getTime() < signatureportalDateFrom.getTime() ) {
        signatureportalDateFrom = portfolio.getCreated();
      }
      // The cases below map status codes to counters, and several codes share one counter: for
      // example, 3 and 11 both count as finished. Any code not listed counts as pending.
      switch(portfolio.getStatus()) {
        case 1 :
          numNotStarted++;
          break;
        case 3 :
        case 11 :
          numFinished++;
          break;
        case 4 :
          numRejected++;
          break;
        case 5 :
          numError++;
          break;
        case 8 :
        case 9 :
        case 25 :
        case 41 :
          numDeleted++;
          break;
        case 19 :
          numCanceled++;
          break;
        case 33 :
          numInvalidated++;
          break;
        default :
          numPending++;
      }
    }
    res.put( "numOfAllPortfolios", numAll );
    res.put( "numOfNotStartedPortfolios", numNotStarted );
    res.put( "numOfOrphanPortfolios", numOrphan );
    res.put( "numOfPendingPortfolios", numPending );
    res.put( "numOfFinishedPortfolios", numFinished );
    res.put( "numOfDeletedPortfolios", numDeleted );
    res.put( "numOfCanceledPortfolios", numCanceled );
    res.put( "numOfRejectedPortfolios", numRejected );
    res.put( "numOfInvalidatedPortfolios", numInvalidated );
    res.put( "numOfErrorPortfolios", numError );
    res.put( "signaturportaldatefrom", signatureportalDateFrom );
    // The id list feeds the document, signer and history loads, so all three cover the same
    // portfolios.
    ArrayList<Long> portfolioIds = new ArrayList<Long>( statsMap.keySet() );
    // With no portfolios, the document and signer loads are skipped and statsMap stays empty.
    if( !portfolios.isEmpty() ) {
      // List each document of all portfolios for statistics. Collect statistics.
      Map docsMap = documentDao.loadDocumentsByPortfolios( portfolioIds, false, appCon );
      // List each signer of each portfolio for statistics. Collect statistics.
      Map signersMap = stepDao.findSignersByPortfolioIds( portfolioIds, appCon );
      // List each workflPfStep of each portfolio for statistics. Collect statistics.
      for(WorkflPortfolio portfolio : portfolios) {
        // Each portfolio's document list gives both its document count and its total size, and the
        // signer list gives its signer count; steps are counted by a separate query for every
        // portfolio.
        PortfolioStats stats = statsMap.get( portfolio.getId() );
        List docs = (List) docsMap.get( portfolio.getId() );
        long size = DocumentDao.getTotalSize( docs );
        stats.setNumDocs( CollectionUtils.sizeOf( docs ) );
        stats.setSize( size );

        List signers = (List) signersMap.get( portfolio.getId() );
        stats.setNumSigners( CollectionUtils.sizeOf( signers ) );
        stats.setNumSteps( (int)signerDao.countSteps( portfolio.getId(), appCon ) );
      }
      
    }

    // Minimums start at the largest possible value so the first portfolio replaces them. They
    // start at 0 when there are no portfolios, so an organisation with no portfolios reports 0
    // everywhere.
    long smallestPortfolio = statsMap.isEmpty() ? 0 : Long.MAX_VALUE;
    long biggestPortfolio = 0;
    long averagePortfolio;
    long sumPortfolio = 0;
    long smallestPortfolioNumDocs = statsMap.isEmpty() ? 0 : Long.MAX_VALUE;
    long biggestPortfolioNumDocs = 0;
    long averagePortfolioNumDocs;
    long sumPortfolioNumDocs = 0;
    int leastSteps = statsMap.isEmpty() ? 0 : Integer.MAX_VALUE;
    int mostSteps = 0;
    int averageSteps;
    int sumSteps = 0;
    int leastSigners = statsMap.isEmpty() ? 0 : Integer.MAX_VALUE;
    int mostSigners = 0;
    int averageSigners;
    int sumSigners = 0;

    // One pass over all PortfolioStats collects the minimum, maximum and sum of size, document
    // count, signer count and step count.
    for(PortfolioStats stats : statsMap.values()) {
      if( stats.getSize() < smallestPortfolio )
        smallestPortfolio = stats.getSize();
      if( stats.getSize() > biggestPortfolio )
        biggestPortfolio = stats.getSize();
      if( stats.getNumDocs() < smallestPortfolioNumDocs )
        smallestPortfolioNumDocs = stats.getNumDocs();
      if( stats.getNumDocs() > biggestPortfolioNumDocs )
        biggestPortfolioNumDocs = stats.getNumDocs();
      if( stats.getNumSigners() < leastSigners )
        leastSigners = stats.getNumSigners();
      if( stats.getNumSigners() > mostSigners )
        mostSigners = stats.getNumSigners();
      if( stats.getNumSteps() < leastSteps )
        leastSteps = stats.getNumSteps();
      if( stats.getNumSteps() > mostSteps )
        mostSteps = stats.getNumSteps();
      sumPortfolio += stats.getSize();
      sumPortfolioNumDocs += stats.getNumDocs();
      sumSigners += stats.getNumSigners();
      sumSteps += stats.getNumSteps();
    }
    
    // avoid a division by zero when there are no portfolios
    int statsCount = Math.max( 1, statsMap.size() );
    // Averages use integer division and are truncated: for example, sizes 10, 20 and 25 sum to 55,
    // and 55 / 3 gives 18.
    averagePortfolio = sumPortfolio/statsCount;
    averagePortfolioNumDocs = sumPortfolioNumDocs/statsCount;
    averageSigners = sumSigners/statsCount;
    averageSteps =  sumSteps/statsCount;
    res.put( "smallestPortfolio", smallestPortfolio );
    res.put( "biggestPortfolio", biggestPortfolio );
    res.put( "averageSizePortfolio", averagePortfolio );
    res.put( "smallestPortfolioNumDoc", smallestPortfolioNumDocs );
    res.put( "biggestPortfolioNumDoc", biggestPortfolioNumDocs );
    res.put( "averageSizePortfolioNumDoc", averagePortfolioNumDocs );
    // The int counters are widened, so the step and signer figures are stored as long like the
    // size figures.
    res.put( "leastSignerPortfolio", (long) leastSigners );
    res.put( "mostSignerPortfolio", (long) mostSigners );
    res.put( "averageSignerPortfolio", (long) averageSigners );
    res.put( "leastStepsPortfolio", (long) leastSteps );
    res.put( "mostStepsPortfolio", (long) mostSteps );
    res.put( "averageStepsPortfolio", (long) averageSteps );

    // Count the accepted signatures per signature type
    long numberOfSimpleSignatures = 0;
    long numberOfAdvancedSignatures = 0;
    long numberOfQualifiedSignatures = 0;
    long numberOfDigitalSealSignatures = 0;
    long numberOfSimpleRemoteSignatures = 0;
    long numberOfAdvancedRemoteSignatures = 0;
    long numberOfQualifiedRemoteSignatures = 0;
    long numberOfDigitalRemoteSealSignatures = 0;

    GroupMemberDao groupMemberDao = new GroupMemberDao( session, null );
    // History is requested for event code 20 only, and each entry is checked against the same code
    // again before it is counted.
    Map signatureHistoryMap = groupMemberDao.findHistoryByPortfolioIds( portfolioIds, new int[] { 20 }, appCon );
    
    for (List<WorkflowHistory> historyList : (Collection<List<WorkflowHistory>>) signatureHistoryMap.values() ) {
      for (WorkflowHistory history : historyList ) {
        if( history.getEventCode().intValue() != 20 )
          continue;
        // Each listed signature type code increments its own counter: for example, 8 counts as
        // advanced remote and 18 as simple remote. Any other code is ignored.
        switch (history.getSignatureType().intValue() ) {
          case 2:
            ++numberOfSimpleSignatures;
            break;
          case 3:
            ++numberOfAdvancedSignatures;
            break;
          case 4:
            ++numberOfQualifiedSignatures;
            break;
          case 5:
            ++numberOfDigitalSealSignatures;
            break;
          case 8:
            ++numberOfAdvancedRemoteSignatures;
            break;
          case 9:
            ++numberOfQualifiedRemoteSignatures;
            break;
          case 17:
            ++numberOfDigitalRemoteSealSignatures;
            break;
          case 18:
            ++numberOfSimpleRemoteSignatures;
            break;
        }
      }
    }

    res.put( "numberOfSimpleSignatures", numberOfSimpleSignatures );
    res.put( "numberOfAdvancedSignatures", numberOfAdvancedSignatures );
    res.put( "numberOfQualifiedSignatures", numberOfQualifiedSignatures );
    res.put( "numberOfDigitalSealSignatures", numberOfDigitalSealSignatures );
    res.put( "numberOfSimpleRemoteSignatures", numberOfSimpleRemoteSignatures );
    res.put( "numberOfAdvancedRemoteSignatures", numberOfAdvancedRemoteSignatures );
    res.put( "numberOfQualifiedRemoteSignatures", numberOfQualifiedRemoteSignatures );
    res.put( "numberOfDigitalRemoteSealSignatures", numberOfDigitalRemoteSealSignatures );
    
    return res;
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
    // The details that prepareDetails builds from responseData are substituted into the loaded
    // HTML pattern, so render uses what doGet stored there.
    StringBuilder mainBuf = loadResource("pattern/pattern_signatureportal_statistic_details.html");
    StringUtil.replaceAll(mainBuf, prepareDetails(responseData));
    return mainBuf;
  }
}
