/*
 * Serves the CertOcspResp REST resource: without a key after the resource name it lists the keys
 * of matching rows, and with a key it describes the certificate or CRL stored in that row.
 * initialize does all the work after checking a permission named for the chosen case, and leaves
 * the JSON in result, which getDebugInfo returns.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import welroren.dave.bo.CertOcspResp;

/**
 * REST rest/v1/CertOcspResp. GET lists the keys of the rows of CertOcspResp that match the query
 * parameters (see {@link CertOcspRespResourceBase}), sorted by sortColumn and sortDirection: {"keys":
 * [...]}; GET rest/v1/CertOcspResp/&lt;key&gt; describes the certificate or CRL of one row: {"key",
 * "type" (certificate or crl), "issuer", "serialNumber" (hex)}.
 */
public class CertOcspRespResource extends CertOcspRespResourceBase {

  private static final String NAME = "/CertOcspResp/";

  private JSONObject result;

  public CertOcspRespResource(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected Set<Integer> getAllowedStatusIds() {
    return statusIdsBasic;
  }

  @Override
  protected void initialize(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    // Everything after "/CertOcspResp/" is the key, e.g. ".../CertOcspResp/12-345" gives "12-345";
    // a path without that segment is a listing.
    int keyStart = getPath().getPath().indexOf(NAME);
    String key = keyStart < 0 ? null : getPath().getPath().substring(keyStart + NAME.length());
    String right = "welroren.secsignid.rest.v1.CertOcspResp." + (key == null ? "getCertOcspRespList" : "getCertOcspResp");
    if (!getServiceFactory().hasPermission(right)) {
      throw new ApiException("The user may not " + right + ".", 403);
    }
    CertOcspRespRepository repository = new CertOcspRespRepository(ctx, getDaoConfig());
    if (key == null) {
      // The search decides which keys qualify, while the sorted query below decides their order;
      // only rows that the search also returned are kept, so the list follows sortColumn and
      // sortDirection.
      List<String> keys = Arrays.asList(searchCertOcspRespKeys(getRequest(), dbCn));
      CertOcspResp sorted = buildCertOcspRespQuery(getRequest(), buildRevocationStateFilter(getRequest()), false);
      sorted.prepareForListing();
      JSONArray list = new JSONArray();
      for (CertOcspResp row : repository.findList(sorted, dbCn)) {
        // A row's key joins issuer id and serial number with a hyphen, e.g. issuer 12 and serial
        // 345 give "12-345".
        String rowKey = row.getOcspCertIdIssuerId() + "-" + row.getCertSerialNumber();
        if (keys.contains(rowKey)) {
          list.put(rowKey);
        }
      }
      result = new JSONObject().put("keys", list);
      return;
    }
    List<CertOcspResp> rows = repository.findList(parseCertOcspRespKey(key), dbCn);
    // No matching row gives 404; with several rows, only the first is described.
    if (rows.isEmpty()) {
      throw new ApiException("There is no certificate or CRL " + key + ".", 404);
    }
    try {
      OcspResponseSource source = buildResponseSource(rows.get(0));
      // The type is "certificate" only for a CertificateHolder, otherwise "crl"; the serial number
      // is written in hex, e.g. 255 as "ff", or null when the source has none.
      result = new JSONObject().put("key", key).put("type", source instanceof CertificateHolder ? "certificate" : "crl")
          .put("issuer", source.getIssuer().getName()).put("serialNumber", source.getSerialNumber() == null ? null : source.getSerialNumber().toString(16));
    } catch (ParseException | IOException e) {
      throw new WorkflowException("The stored data of " + key + " cannot be read: " + e.getMessage(), e);
    }
  }

  @Override
  public StringBuilder getDebugInfo() {
    return new StringBuilder(result.toString());
  }
}
