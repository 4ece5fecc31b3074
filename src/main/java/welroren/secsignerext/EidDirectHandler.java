package welroren.secsignerext;

import org.json.JSONObject;

import welroren.eid.EidService;

/**
 * Serves a direct eID request through the eID service: it opens a direct identification session
 * there and answers JSON {"sessionId", "service": "direct"}.
 */
public final class EidDirectHandler {

  private EidDirectHandler() {
  }

  public static void process(BaseRequestHandler handler) {
    String sessionId = EidService.open("direct");
    Log.info("Opened the direct eID session " + sessionId + " for " + handler.getRequestPath() + ".");
    EidSessionHandler.send(handler, 200, new JSONObject().put("sessionId", sessionId).put("service", "direct"));
  }
}
