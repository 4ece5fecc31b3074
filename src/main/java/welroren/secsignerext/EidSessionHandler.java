package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import welroren.eid.EidService;

/**
 * Serves the eID personalization and signing sessions through the eID service: without
 * "sessionId" a session of the path's service is opened, with one it takes its next step. The
 * answer is JSON {"sessionId", "service", "step"}; 404 for an unknown session.
 */
public final class EidSessionHandler {

  private EidSessionHandler() {
  }

  public static void process(BaseRequestHandler handler) {
    String service = handler.getRequestPath().isEidSigning() ? "signing" : "personalization";
    String sessionId = handler.getRequestParams().getStringParameter("sessionId");
    int step = 0;
    if (sessionId == null) {
      sessionId = EidService.open(service);
    } else {
      step = EidService.step(sessionId, service);
    }
    if (step < 0) {
      send(handler, 404, new JSONObject().put("error", "There is no " + service + " session '" + sessionId + "'."));
    } else {
      send(handler, 200, new JSONObject().put("sessionId", sessionId).put("service", service).put("step", step));
    }
  }

  static void send(BaseRequestHandler handler, int status, JSONObject json) {
    handler.sendContent(status, new HttpResponse(null, "application/json",
        json.toString().getBytes(StandardCharsets.UTF_8), null, null, null), false, true, false);
  }
}
