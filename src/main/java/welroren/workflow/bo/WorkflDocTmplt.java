package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A document template (table WorkflDocTmplt), attached to the workflow template that starts
 * portfolios with it.
 */
public class WorkflDocTmplt extends BusinessObject {

  private Long workflowId;
  // --- the signing services (RemoteSignatureService.storeDocumentContent): the content in the row
  // or in a file
  private byte[] data;
  private transient String contentFilePath;

  public void setWorkflowId(Long workflowId) {
    this.workflowId = workflowId;
  }

  // --- the signing services (RemoteSignatureService.storeDocumentContent)

  public void setContent(byte[] content) {
    this.data = content;
  }

  public void setContentFilePath(String contentFilePath) {
    this.contentFilePath = contentFilePath;
  }
}
