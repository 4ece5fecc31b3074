package welroren.secsignerext;

/**
 * This class is responsible for servicing all HTTP requests which are sent
 * from a customer to the direct eID, eID personalization, and eID signing service.
 * 
 *
 */
public class EidRequestHandler extends BaseRequestHandler {

    /**
     * Creates a new instance of the handler.
     * 
     * @param httpConnection    the current HTTP connection
     * @param requestParams	the request parameters
     * @param requestPath	the request path and parameters
     * @param processId		the ID of the current thread
     * @param serviceFactory	the factory for creating pooled services
     */
    public EidRequestHandler(HttpConnection httpConnection, RequestParams requestParams, 
	    RequestPath requestPath, Long processId, ServiceFactory serviceFactory) {
	super(httpConnection, requestParams, requestPath, processId, serviceFactory);
    }
    
    
    //
    // Logic
    //

    /* (non-Javadoc)
     * @see welroren.secsignerext.BaseRequestHandler#service()
     */
    @Override
    protected void service() {
	// Continue an eID personalization or signing session
	if (getRequestPath().isEidPersonalization() || getRequestPath().isEidSigning()) {
	    EidSessionHandler.process(this);
	}
	// Process a direct eID request
	else if (getRequestPath().isEidDefault()) {
	    EidDirectHandler.process(this);
	}
	else
	    Log.error("Can't process eID request for path " + getRequestPath());
    }

    
}
