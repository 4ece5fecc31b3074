package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import welroren.secpki.api.SecPKIRequest;

/**
 * The abstract class for all request handlers which process requests
 * that will be provided to the SecPKI API.
 * 
 *
 */
public abstract class AbstractSecPkiApiHandler extends BaseRequestHandler {
    
    /**
     * Creates a new instance of the secsigner request handler.
     * 
     * @param httpConnection		the current HTTP connection.
     * @param requestParams		the secsigner request parameters
     * @param requestPath		the secsigner request path
     */
    protected AbstractSecPkiApiHandler(HttpConnection httpConnection, RequestParams requestParams, RequestPath requestPath, Long processId, ServiceFactory serviceFactory) {
	
		super(httpConnection, requestParams, requestPath, processId, serviceFactory);
    }
    
    
    //
    // Logic
    //
    
    /**
     * Processes the SecPKI API, either in form of a SOAP request
     * or an ordinary Java serialized object.
     * 
     * @param isSOAP    'true' if we should process a SOAP request,
     *                  'false' in case of an ordinary object.
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    protected void handleApiRequest(boolean isSOAP)
	throws UnsupportedEncodingException, IOException {
        
        boolean alwaysClose = true;
        boolean useCache = true;
        boolean keepOpen = false;
        
	final RequestParams requestParams = getRequestParams();
	
        // Answer a SOAP GET request with the SOAP URL and the list of
        // configured SecAppServers.
	if (isSOAP && "GET".equals(requestParams.getMethod()) && !httpConnection.isClosed()) {
            String[] appServers = null;
            if (!StringUtil.isEmpty(requestParams.getParameter("SecAppServer")))
                appServers = StringUtil.split(requestParams.getParameter("SecAppServer"), ',');
            // Send client response
            HttpResponse httpResponse = ResponseFactory.create(UrlBuilder.of(getBaseUrl()).appendPath("SOAP").build(), appServers);
            sendResponse(200, httpResponse, alwaysClose, useCache, keepOpen);
            return;
        }
		
        // Otherwise, process the SecPKI API request within a transaction
        final RequestContext requestContext = RequestContext.getInstance();
	Connection conn = null;
	try {
            // Connect to data base
            DataSource dataSource = requestContext.getDataSource("secpkidb");
            conn = dataSource.getConnection();
            // Start a transaction in order to roll back on error
            conn.setAutoCommit(false);

            // Process the request
            processApiRequest(conn, isSOAP);

            // End the transaction by committing it to the data base
            conn.commit();
        }
        catch (Exception e) {
            Log.error(e);
            // Roll back the transaction
            Log.error("Rollback SecPKI's data base during a SecPKI-API request due to: "
                    + e.getMessage());
            try {
                requestContext.getRollbackHandler().rollback(conn, e);
            }
            catch (SQLException se) {
                Log.error(se);
                Log.error("Rollback SecPKI's data base during a SecPKI-API request failed due to: "
                        + se.getMessage());
            }
            sendError(500, e.getMessage(), null, true);
        }
        finally {
            DataSource dataSource = requestContext.getDataSource("secpkidb");
            dataSource.releaseConnection(conn);
        }
    }
    
    /**
     * Processes the SecPKI API, either in form of a SOAP request
     * or an ordinary Java serialized object.
     * 
     * @param connection    the data base connection of the current transaction
     * @param isSOAP    'true' if we should process a SOAP request,
     *                  'false' in case of an ordinary object.
     * @throws ParseException
     * @throws IOException
     * @throws WorkflowException
     */
    private final void processApiRequest(Connection connection, boolean isSOAP)
	throws ParseException, IOException, WorkflowException {

        SecPKIRequest request = null;
        String requestName = null;
        
	final RequestParams requestParams = getRequestParams();
				
        // Process a SOAP-request
        if (isSOAP) {
            // Write the SOAP request to the debug directory
            File file = null;
            if (null != RequestContext.getInstance() && RequestContext.getInstance().getPoolSettings().isSoapDebug()) {
                String directory = RequestContext.getInstance().getPoolSettings().getDebugDir();
                try {
                    if (null == directory)
                        throw new WorkflowException("No debug dir given in configuration file");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
                    file = new File(new File(directory), "SOAP-" + sdf.format(new Date()) + "-Request.xml");
                } catch (Exception fe) {
                    Log.error("Could not write the SOAP response to the debug directory" +
                    	(null == directory ? ": " : " '" + directory + "': ") +
    		fe.getMessage());
                }
            }
            if (null != file) {
                DebugFileWriter.write(file, getRequestParams().getBody());
            }
            
            Log.debug("SOAP HTTP request URL " + getRequestParams().getRequestUrl());
        
            if (null != file) DebugFileWriter.write(file, requestParams.getBody());
            request = SecPKIRequest.fromSoap(requestParams.getBody());
        }
        // Process a serialized Java-object
        else {
            InetAddress ipAddress = null;
            if (RequestContext.getInstance().getPoolSettings().isForwardedForAllowed()) {
        	String[] addresses = requestParams.getForwardedFor();
        	Log.info("The SecPKI API HTTP POST (application/java-serialized-object"
        		+ ") request contains X-Forwarded-For header: " + Arrays.toString(addresses));
        	if (null == addresses || addresses.length < 1)
        	    Log.warn("The client is not allowed to send serialized Java objects"
        		+ " since its HTTP request does not contain an X-Forwarded-For header"
        		+ " or it was empty.");
        	else if (addresses.length > 1)
        	    Log.warn("The client is not allowed to send serialized Java objects"
              		+ " since its HTTP request contains an X-Forwarded-For header"
              		+ " with more than one address.");
        	else {
        	    String address = addresses[0];
        	    int index = address.indexOf(']');
        	    // An IPv6 address is enclosed in square brackets optionally followed by the port.
        	    // Example: [2001:db8::1]:55065
        	    if (0 < index)
        		address = address.substring(0, index + 1);
        	    else {
        		// An IPv4 address contains a single ':' followed by a port number.
        		// Example: 203.0.113.44:55065
        		// An IPv6 address without square brackets contains more than one ':'
        		// and is kept as it is.
        		index = address.indexOf(':');
        		if (0 < index && index == address.lastIndexOf(':'))
        		    address = address.substring(0, index);
        	    }
        	    try {
        		ipAddress = InetAddress.getByName(address);
        	    }
        	    catch (UnknownHostException e) {
        		Log.warn("The client is not allowed to send serialized Java objects"
            		+ " since its HTTP request contains an X-Forwarded-For header"
            		+ " with an invalid address '" + addresses[0] + "': " + e.getMessage());
        		// Log exception stack trace for debugging
        		Log.error(e);
        	    }
        	}
            }
            else {
        	Log.info("A possible X-Forwarded-For header in the SecPKI API HTTP POST ("
        		+ "application/java-serialized-object" + ") request"
        		+ " will be ignored.");
        	ipAddress = getClientAddress();
            }
            
            if (!RequestContext.getInstance().isAddressAllowed(ipAddress))
	throw new WorkflowException("The client " + ipAddress
		+ " is not allowed to send us serialized Java objects.");

	    Log.info("Processing a SecPKI API HTTP POST (" + "application/java-serialized-object" + ")");
	    Object objectInput = BooleanUtil.deserialize(requestParams.getBody());
	    if (null == objectInput)
		throw new ParseException("The SecPKI-API request does not contain a serialized Java object.",
		0);
	    if (!(objectInput instanceof SecPKIRequest))
		throw new ParseException("The SecPKI-API request is of type " + objectInput.getClass().getName(),
		0);
	    request = (SecPKIRequest) objectInput;
        }

	requestName = request.getRequestName();
		
	// Log start
	String msg = requestName;
	if (null != request.getCustomerRequestId())
	    msg += " with Customer Request Id: " + request.getCustomerRequestId();
	Log.info("SecPKI-API request start: " + msg);
        // Let the central SecPKI processor start to process the incoming request
        getProcessor().startRequest(request, isSOAP);
	
	if (!RequestContext.getInstance().isAccessAllowed(getClientAddress()))
	    throw new WorkflowException("The SecPKI server is not allowed"
		+ " to process SecPKI API requests from your address"
		+ " during maintenance mode.");
	
	// Check login within the SecPKI-API session if we should
	boolean finished = false;
	if (getProcessor().getLoginCertificate() != null) {
            try {
                boolean logoutAfterError = ("welroren.secappserver.login".equals(requestName));
                finished = getProcessor().loginWithCertificate(request.getOrgShortName(), logoutAfterError, connection);
            } catch (WorkflowException wfe) {
        	finished = true;
        	String errorMessage = "Error with SecPKI API login certificate: " + wfe.getMessage();
        	getProcessor().recordError(errorMessage);
        	Log.error(errorMessage);
        	// Log exception stack trace for debugging
        	Log.error(wfe);
            }
        }
	
	if (!finished)
            // Let the central SecPKI processor do its job
            getProcessor().finish(connection);
        
	// Serialize the response and send it to the SecPKI-API client
        try {
            sendResponse(200, getProcessor().getResponse());
        } catch (Exception e) {
            Log.error(e);
            throw new IOException("Could not return the response via HTTP to the SecPKI API client.");
        }
    }

	
}
