package welroren.secsignerext;

import java.io.IOException;

/**
 * The PKI API endpoint: SOAP requests at "SOAP", serialized Java objects at "api".
 */
public class ApiRequestHandler extends AbstractSecPkiApiHandler {

  public ApiRequestHandler(HttpConnection httpConnection, RequestParams requestParams, RequestPath requestPath,
      Long processId, ServiceFactory serviceFactory) {
    super(httpConnection, requestParams, requestPath, processId, serviceFactory);
  }

  @Override
  protected void service() throws IOException {
    handleApiRequest(getRequestPath().isSoapRequest());
  }
}
