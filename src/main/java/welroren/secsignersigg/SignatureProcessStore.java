package welroren.secsignersigg;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import welroren.secsignerext.Log;

/**
 * The signature processes of the server by id, kept while the server runs.
 */
public class SignatureProcessStore {

  private final Map<String, SignatureProcess> processes = new ConcurrentHashMap<>();

  /** Gives the process a new id and keeps it; the organisation is noted in the log. */
  public String register(SignatureProcess process, Long orgId) {
    String id = UUID.randomUUID().toString();
    process.setId(id);
    processes.put(id, process);
    Log.debug("Signature process " + id + " of organisation " + orgId + " registered.");
    return id;
  }

  /**
   * The process with the id, whichever session registered it (the caller checks the user), null
   * for none.
   */
  public SignatureProcess find(String id, String sessionId) {
    return id == null ? null : processes.get(id);
  }
}
