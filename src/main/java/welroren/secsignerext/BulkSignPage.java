/*
 * Handles POSTs that either store signer data from uploaded CSV files in the session or start bulk
 * signing from that stored data, while GET and DELETE are refused. doPost first checks data access
 * rights, then dispatches on the first path element: CSVImport leads to processCsvUpload, and
 * anything else leads to processSigners. The signer map lives in sessionContext under the bulk
 * session key, so an upload or form update must come before the signing request, which reads the
 * map and clears it once the process is created.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.BulkSignProcess;

/**
 * This class allows the user to 'Post' a CSV File to be stored in session
 * or to start the bulk signing.
 */
public class BulkSignPage
  extends RestResourceBase
{
  public BulkSignPage( HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory )
  {
    super( connection, params, path, orgId, serviceFactory );
  }

  /**
   * do get
   *
   * @param session http session
   * @param appCon database connection
   * @throws ApiException
   */
  @Override
  protected void doGet( RequestContext session, Connection appCon )
    throws ApiException
  {
  	/* As yet, there is nothing to get */
  	
  	throw methodNotSupportedException();
  }
  
  /**
   * Post CSV data or start the bulk signing
   * @param session session
   * @param appCon appCon
   * @throws SQLException sql exception
   * @throws WorkflowException workflow exception
   * @throws ApiException api excpetion
   */
  @Override
  protected void doPost( RequestContext session, Connection appCon )
    throws SQLException, WorkflowException, ApiException
  {
    // permission check
    String needPermission = "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow";
    // A user without the workflow creation right gets a 403; the prefixes are stripped only to
    // shorten the right's name in the message.
    if( !sessionContext.hasDataAccessRight( needPermission, session, appCon ) ) {
      needPermission = StringUtil.removePrefixes( needPermission, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."} );
      throw new ApiException( "User '" + sessionContext.getUserName() + "' has not the data access right '" +
                                   needPermission + "'", 403 );
    }
    // In bulk mode a second right is needed on top of the first, and it is checked the same way.
    if( sessionContext.isBulkMode() ) {
      needPermission = "welroren.secsignid.rest.signatureportal.v1.Bulk.Signature";
      if( !sessionContext.hasDataAccessRight( needPermission, session, appCon ) ) {
        needPermission = StringUtil.removePrefixes( needPermission, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."} );
        throw new ApiException( "User '" + sessionContext.getUserName() + "' has not the data access right '" +
                                     needPermission + "'", 403 );
      }
    }

    if( "CSVImport".equalsIgnoreCase( getPathElement( 0 ) ) ) {
      processCsvUpload();
    } else {
      processSigners( session, appCon );
    }
  }

  /**
   * Reads the stored signer map, creates the bulk sign process from it and clears the map
   * afterwards. Any exception is reported as a 400 with its message, and because the clear is then
   * skipped, the stored values stay in the session.
   */
  private final void processSigners( RequestContext session, Connection appCon )
    throws ApiException
  {
    try {
      Map<String, Object> signers = sessionContext.getBulkSignerCsvValues( sessionContext.getBulkSessionKey() );
      runBulkSign( session, appCon, signers );
      sessionContext.clearBulkSignerCsvValues( sessionContext.getBulkSessionKey() );
    }
    catch( Exception e ) {
      String errMsg = "Error Processing Signers when trying to Bulk Sign: " + e.getMessage();
      Log.error( e, errMsg );
      throw new ApiException( errMsg, 400 );
    }
  }

  /**
   * When the second path element is update, the stored map is replaced from the UpdatedUsers form
   * field and echoed back. Otherwise a csv_file parameter is required (422 if it is absent), the
   * files are parsed into the session, and any parse or I/O failure becomes a 400.
   */
  private final void processCsvUpload()
    throws ApiException
  {
    if( "update".equalsIgnoreCase( getPathElement( 1 ) ) ) {
      updateUsersFromForm();
      responseData.put( "bulkSignSignerCSVValuesMap", sessionContext.getBulkSignerCsvValues( sessionContext.getBulkSessionKey() ) );
    } else {
      RequestParams obj = getRequestParams();

      if( !hasCsvFileParam( obj ) ) {
        throw new ApiException( "Cannot parse CSV Data. Missing parameter csv_file", 422 );
      }

      try {
        readCsvFile( obj );

        // parseCsvFile returns null for a file without rows, so after a single empty upload
        // nothing is put in the response.
        if( sessionContext.getBulkSignerCsvValues( sessionContext.getBulkSessionKey() ) != null ) {
          responseData.put( "bulkSignSignerCSVValuesMap", sessionContext.getBulkSignerCsvValues( sessionContext.getBulkSessionKey() ) );
        }
      }
      catch( Exception e ) {
        String errMsg = "Cannot parse posted CSV formatted data: " + e.getMessage();
        Log.error( e, errMsg );
        throw new ApiException( errMsg, 400 );
      }
    }
  }

  private final boolean hasCsvFileParam( RequestParams obj )
  {
    return obj.hasParam( "csv_file" );
  }

  private final void readCsvFile( RequestParams obj )
    throws ParseException, IOException
  {
    // Clearing first means each upload replaces the earlier signer data instead of adding to it.
    sessionContext.clearBulkSignerCsvValues( sessionContext.getBulkSessionKey() );

    // With more than one file, every file of the request is parsed and added, whatever its
    // parameter name; with only one file, just the csv_file entry is read and set.
    if( hasMultipleCsvFiles( obj ) ) {
      for( HttpResponse responseObj : obj.getFiles() ) {
        sessionContext.addBulkSignerCsvValues( sessionContext.getBulkSessionKey(), parseCsvFile( responseObj ) );
      }
    }
    else { // has only one file
      HttpResponse responseObj = obj.getFile( "csv_file" );
      sessionContext.setBulkSignerCsvValues( sessionContext.getBulkSessionKey(), parseCsvFile( responseObj ) );
    }
  }

  private final boolean hasMultipleCsvFiles( RequestParams obj )
  {
    return obj.getFiles().size() > 1;
  }

  private final void updateUsersFromForm()
  {
    // The UpdatedUsers parameter is read as a JSON string and becomes the whole stored map,
    // replacing what the CSV import left.
    Map<String, String> updatedUsers = JsonUtil.toStringMap( (String) getRequestParams().getParameter( "UpdatedUsers" ) );
    sessionContext.setBulkSignerCsvValues( sessionContext.getBulkSessionKey(), updatedUsers );
  }

  /**
   * @param session session
   * @param appCon appCon
   * @param signers the signers read from the CSV files
   * @return the created bulk sign process
   * @throws SQLException sql exception
   * @throws WorkflowException workflow exception
   * @throws JSONPortOptionsException JSONPortOptionsException
   */
  private static BulkSignProcess runBulkSign( RequestContext session, Connection appCon, Map<String, Object> signers )
    throws SQLException, WorkflowException, JSONPortOptionsException
  {
    // The signer map is serialized to JSON and stored on a fresh BulkSignProcess; the object
    // returned by service.create is handed back.
    BulkSignService service = new BulkSignService( session, null );
    BulkSignProcess templateDef = new BulkSignProcess();
    templateDef.setSigners( JsonSerializer.toJson( signers ) );

    templateDef = service.create( templateDef, appCon );

    return templateDef;
  }

  @Nullable
  private static Map<String, Object> parseCsvFile( HttpResponse httpResponse )
    throws ParseException, IOException
  {
    CsvData csvData = CsvParser.parse( httpResponse.getContent() );

    // The row count decides the result: zero rows gives null, and otherwise the parsed data is
    // returned as a map.
    if( csvData.getRowCount() > 0 ) {
      return csvData.toMap();
    }

    return null;
  }

  /**
   * do Delete
   *
   * @param session http session
   * @param appCon database connection
   * @throws ApiException
   */
  @Override
  protected void doDelete( RequestContext session, Connection appCon )
    throws ApiException
  {
    throw methodNotSupportedException();
  }

  @Override protected Set<Integer> getAllowedCodes()
  {
    return writeCodes;
  }

  @Override public StringBuilder render()
  {
    return null;
  }
}
