/*
 * A test REST resource that records what it receives of the uploads "file1" and "file2" and of the
 * "comment" parameter, and reports it back. update fills the shared JSON object, and getDebugInfo
 * returns its text, so update must run first for the answer to hold anything.
 */
package welroren.secsignid.rest.v1;

import java.sql.Connection;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

import welroren.secsignerext.HexUtil;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.RestResourceBase;
import welroren.secsignerext.S3ObjectContent;
import welroren.secsignerext.ServiceFactory;
import welroren.secsignerext.TempFileContent;
import welroren.secsignerext.UploadedContent;

/**
 * A REST resource of the tests that takes uploads (rest/v1/UploadProbe, found by the loader under
 * its own class name): it answers what it sees of the uploaded files "file1" and "file2".
 */
public class UploadProbe extends RestResourceBase {

  /**
   * Per instance: before update runs, getDebugInfo yields "{}".
   */
  private final JSONObject seen = new JSONObject();

  public UploadProbe(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected Set<Integer> getAllowedStatusIds() {
    return Collections.emptySet();
  }

  @Override
  protected void update(RequestContext ctx, Connection dbCn) {
    for (String name : new String[] {"file1", "file2"}) {
      UploadedContent file = getRequest().getUploadedFile(name);
      // A missing upload adds no key, so a request carrying only file2 yields only a file2 entry.
      if (file != null) {
        // The hash is hex-encoded; content that is not a temp file is taken to be an S3 object and
        // reported by its key.
        seen.put(name, new JSONObject().put("fileName", file.getFileName()).put("size", file.getSize())
            .put("sha256", HexUtil.encode(file.getHash()))
            .put("store", file instanceof TempFileContent ? ((TempFileContent) file).getFile().getPath()
                : ((S3ObjectContent) file).getObjectKey()));
      }
    }
    // Stored even when no file came; org.json's put with a null value leaves no "comment" key.
    seen.put("comment", getRequest().getStringParameter("comment"));
  }

  @Override
  public StringBuilder getDebugInfo() {
    // Each call builds a new builder from the current JSON text.
    return new StringBuilder(seen.toString());
  }
}
