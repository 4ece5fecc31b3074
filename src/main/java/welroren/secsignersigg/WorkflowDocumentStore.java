package welroren.secsignersigg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignerext.BusinessObjectDao;
import welroren.secsignerext.DocumentDao;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;
import welroren.workflow.bo.WorkflDocument;

/**
 * Reads the workflow documents (table WorkflDocument) for the signing services, their content
 * from the row or from the file that holds it (see RemoteSignatureService.storeDocumentContent).
 */
public class WorkflowDocumentStore extends BusinessObjectDao {

  public WorkflowDocumentStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** {@link DocumentDao#findById}. */
  public WorkflDocument getDocument(Long documentId, boolean withContent, Connection connection)
      throws HttpException, SQLException {
    return new DocumentDao(appContext, null).findById(documentId, withContent, connection);
  }

  /** The content of the document; longer than the limit is an error. */
  public static byte[] readContent(WorkflowDocumentHolder document, int maxLength) throws HttpException {
    WorkflDocument doc = (WorkflDocument) document;
    byte[] content;
    try {
      content = doc.getContentFilePath() != null ? Files.readAllBytes(Path.of(doc.getContentFilePath()))
          : doc.getDocumentBytes();
    } catch (IOException e) {
      throw new HttpException("Cannot read the content of document " + doc.getId() + ": " + e.getMessage(), e);
    }
    return limit(content, maxLength, doc);
  }

  /** The signature (signed document or detached signature) of the document, null for none. */
  public static byte[] readSignatureContent(WorkflowDocumentHolder document, int maxLength) throws HttpException {
    return limit(((WorkflDocument) document).getSignature(), maxLength, (WorkflDocument) document);
  }

  private static byte[] limit(byte[] data, int maxLength, WorkflDocument document) throws HttpException {
    if (data != null && data.length > maxLength) {
      throw new HttpException("The document " + document.getId() + " is longer than " + maxLength + " bytes.", null);
    }
    return data;
  }
}
