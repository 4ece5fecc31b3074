package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * The FIDO metadata as stored in the table FidoMetadata: an MDS3 BLOB, a JWT whose payload has the
 * BLOB's number ("no"), its legal header and the authenticators' entries. The row stored last
 * holds; its signature is not checked here.
 */
public final class FidoMetadataService {

  private FidoMetadataService() {
  }

  /** The payload's "no", "legalHeader" (when it has one) and "entries"; null when none is stored. */
  public static JsonObject loadMetadata(Connection con) throws SQLException {
    try (PreparedStatement stmt = con.prepareStatement("SELECT MetadataBlob FROM FidoMetadata ORDER BY Id DESC")) {
      stmt.setMaxRows(1);
      try (ResultSet rs = stmt.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        Jwt blob = new Jwt(rs.getString(1));
        JsonObject metadata = new JsonObject();
        metadata.put("no", blob.getClaim("no"));
        metadata.put("legalHeader", blob.getClaim("legalHeader"));
        metadata.put("entries", new JSONArray(blob.getClaim("entries")));
        return metadata;
      }
    }
  }

  /** The entry of the authenticator with the AAGUID (FIDO2); null for none, unless mustExist (404). */
  public static JsonObject findByAaguid(String aaguid, boolean mustExist, Connection con)
      throws SQLException, ServiceException {
    return find("aaguid", aaguid, mustExist, con);
  }

  /** The entry of the authenticator with the AAID (UAF); null for none, unless mustExist (404). */
  public static JsonObject findByAaid(String aaid, boolean mustExist, Connection con)
      throws SQLException, ServiceException {
    return find("aaid", aaid, mustExist, con);
  }

  /**
   * The entry of the authenticator one of whose attestation certificates has the key identifier
   * (U2F); null for none, unless mustExist (404).
   */
  public static JsonObject findByAttestationKeyId(String keyId, boolean mustExist, Connection con)
      throws SQLException, ServiceException {
    return find("attestationCertificateKeyIdentifiers", keyId, mustExist, con);
  }

  /** The first entry whose field (or an element of it) is the id, ignoring case. */
  private static JsonObject find(String field, String id, boolean mustExist, Connection con)
      throws SQLException, ServiceException {
    JsonObject metadata = loadMetadata(con);
    JsonArray entries = metadata == null ? new JsonArray(new JSONArray()) : metadata.getJsonArray("entries");
    for (int i = 0; i < entries.length(); i++) {
      JsonObject entry = entries.getJsonObject(i);
      JSONArray values = entry.optJSONArray(field);
      List<Object> ids = values != null ? values.toList() : Collections.singletonList(entry.opt(field));
      for (Object value : ids) {
        if (id.equalsIgnoreCase(String.valueOf(value))) {
          return entry;
        }
      }
    }
    if (mustExist) {
      throw new ServiceException("There are no FIDO metadata for '" + id + "'.", 404);
    }
    return null;
  }
}
