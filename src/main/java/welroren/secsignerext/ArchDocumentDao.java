package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import welroren.archive.bo.ArchDocument;

/**
 * Reads the documents of archived portfolios (table ArchDocument) and counts their downloads in
 * their JSON options ("downloadCount").
 */
public class ArchDocumentDao extends BusinessObjectDao {

  public ArchDocumentDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The document of the id, null for none; a failed read gives 500. */
  public ArchDocument findById(Long id, Connection con) throws ApiException {
    ArchDocument pattern = new ArchDocument();
    pattern.setId(id);
    try {
      return findFirst(pattern, con);
    } catch (SQLException e) {
      throw new ApiException("Cannot read the archive document " + id + ".", 500, e);
    }
  }

  /** How often the document was downloaded; 0 when its options do not tell. */
  public static Long getDownloadCount(ArchDocument document) throws ArchiveJsonException {
    return readOptions(document).optLong("downloadCount", 0L);
  }

  /** Writes the download count into the document's options. */
  public void updateDownloadCount(ArchDocument document, long count, Connection con)
      throws JSONPortOptionsException, WorkflowException, SQLException, ArchiveJsonException {
    ArchDocument values = new ArchDocument();
    try {
      values.setOptions(readOptions(document).put("downloadCount", count).toString());
    } catch (JSONException e) {
      throw new JSONPortOptionsException("Cannot write the options of archive document " + document.getId(), e);
    }
    ArchDocument row = new ArchDocument();
    row.setId(document.getId());
    try {
      values.update(row, con);
    } catch (DatabaseException e) {
      throw new WorkflowException(e.getMessage(), e);
    }
    document.setOptions(values.getOptions());
  }

  private static JSONObject readOptions(ArchDocument document) throws ArchiveJsonException {
    try {
      return document.getOptions() == null ? new JSONObject() : new JSONObject(document.getOptions());
    } catch (JSONException e) {
      throw new ArchiveJsonException("The options of archive document " + document.getId() + " are no JSON object.", e);
    }
  }
}
