package welroren.remotesig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the DocuSign signature appliance, a server outside this project: it holds the
 * accounts of its users (name and password) and signs the hash a logged-in user sends ("sign") with
 * the appliance's key, answering the CMS signature; a wrong name or password is refused (401).
 */
public class DocusignApplianceService extends ProviderService {

  private final Map<String, String> passwords = new HashMap<>();

  public DocusignApplianceService() throws Exception {
    super("DocuSign Appliance");
  }

  public synchronized void addUser(String name, String password) {
    passwords.put(name, password);
  }

  @Override
  protected Object answer(String method, String[] path, Map<String, String> query, JSONObject body) throws Exception {
    if (path.length != 1 || !path[0].equals("sign")) {
      throw new Refusal(404, "No such service.");
    }
    if (!body.optString("password").equals(passwords.get(body.optString("username")))) {
      throw new Refusal(401, "Wrong user name or password.");
    }
    return new JSONObject().put("signature", encode(sign(decode(body.getString("hash")), body.getString("hashalgorithm"))));
  }
}
