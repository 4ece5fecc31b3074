package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.json.JSONObject;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.RequestContext;

/**
 * Opens sessions of the Swisscom signing service: at the provider's service for a Swisscom
 * provider, else (a seal of another provider) at the service of the organisation's first enabled
 * Swisscom provider.
 */
public class SwisscomSessionFactory {

  private final RequestContext context;

  /** @param options not used: the service's defaults apply */
  public SwisscomSessionFactory(RequestContext context, Object options) {
    this.context = context;
  }

  public SwisscomSession create(RemoteSigProv provider, Connection connection) throws IOException, SQLException {
    String url = provider.getApplianceUrl();
    if (!ProviderKinds.isSwisscom(provider.getType().intValue())) {
      url = new RemoteSigProviderStore(context, null).getAll(true, provider.getOrgId(), connection).stream()
          .filter(p -> ProviderKinds.isSwisscom(p.getType().intValue())).findFirst()
          .orElseThrow(() -> new IOException("The organisation has no Swisscom provider for a temporary sign unit."))
          .getApplianceUrl();
    }
    return new SwisscomSession(url, ProviderRequest.send("POST", url + "/session", new JSONObject()));
  }
}
