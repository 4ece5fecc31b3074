package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This class is responsible for servicing all HTTP requests which are sent
 * for operation metrics.
 * 
 *
 */
public class MetricsRequestHandler extends BaseRequestHandler {

    /**
     * Creates a new instance of the secsigner request handler.
     * 
     * @param httpConnection	the current HTTP connection.
     * @param requestParams	the secsigner request parameters
     * @param requestPath	the secsigner request path
     * @param processId		the ID of the current thread
     * @param serviceFactory	the factory for creating pooled services
     */
    public MetricsRequestHandler(HttpConnection httpConnection,
	    RequestParams requestParams, RequestPath requestPath, Long processId, ServiceFactory serviceFactory) {
	
	super(httpConnection, requestParams, requestPath, processId, serviceFactory);
    }

    @Override
    protected void service() throws IOException {
	serveMetrics();		
    }
    
    private final void serveMetrics() throws IOException {
	RequestParams requestParams = getRequestParams();
	String username = requestParams.getUsername();
	String password = requestParams.getPassword();
	PoolSettings poolSettings = RequestContext.getInstance().getPoolSettings();
	String metricsUsername = poolSettings.getMetricsUsername();
	String metricsPassword = poolSettings.getMetricsPassword();
	if (null == metricsUsername || null == metricsPassword)
	    throw new IOException("Will not allow the metrics request"
		    + " since no required HTTP username and password have been set"
		    + " in the properties file."
		    + " Please set the properties metrics.http.username and metrics.http.password and restart SecPKI.");
	if (!metricsUsername.equals(username) || !metricsPassword.equals(password))
	    throw new IOException("Will not allow the metrics request"
		    + " since its HTTP username and password does not match the"
		    + " values specified in the properties metrics.http.username and metrics.http.password.");

	String text = RequestContext.getInstance().getMetrics().toOpenMetricsText();
	HttpResponse httpResponse = new HttpResponse(text.getBytes(StandardCharsets.UTF_8), "SecPKI-OpenMetrics.txt");

	try {
	    boolean alwaysClose = false;
	    boolean putToCache = true;
	    boolean disallowMultithread = false;
	    sendResponse(200,
		    httpResponse,
		    alwaysClose,
		    putToCache,
		    disallowMultithread);
	} catch (Exception e) {
	    Log.error(e);
	    throw new IOException("Could not return the metrics response via HTTP to the client.");
	}
    }

}
