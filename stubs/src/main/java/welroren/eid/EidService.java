package welroren.eid;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in for the eID service, a remote service outside this project: it keeps the eID sessions
 * of its services (direct identification, personalization, signing) in memory, each with the
 * number of steps taken in it.
 */
public final class EidService {

  private static final SecureRandom random = new SecureRandom();
  private static final Map<String, String> services = new HashMap<>();
  private static final Map<String, Integer> steps = new HashMap<>();

  private EidService() {
  }

  /** Opens a session of the service and returns its id. */
  public static synchronized String open(String service) {
    byte[] id = new byte[16];
    random.nextBytes(id);
    String sessionId = HexFormat.of().formatHex(id);
    services.put(sessionId, service);
    steps.put(sessionId, 0);
    return sessionId;
  }

  /** Takes the next step of the session and returns the number of steps taken; -1 for no session of the service. */
  public static synchronized int step(String sessionId, String service) {
    if (!service.equals(services.get(sessionId))) {
      return -1;
    }
    int step = steps.get(sessionId) + 1;
    steps.put(sessionId, step);
    return step;
  }
}
