package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.DocumentRecord;

/**
 * A document kept beside a portfolio document (table WorkflRevsnDoc), e.g. the report of its
 * invalidation: the document, portfolio and step it belongs to, its file name and bytes, who made
 * it and when. It is itself valid.
 */
public class WorkflRevsnDoc extends BusinessObject implements DocumentRecord {

  private Long workflDocumentId;
  private Long workflPortfolioId;
  private Long workflPfStepId;
  private String fileName;
  private byte[] data;
  private Long createdBy;
  private Date created;

  public void setDocumentId(Long workflDocumentId) {
    this.workflDocumentId = workflDocumentId;
  }

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public void setCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  @Override
  public Boolean isInvalidated() {
    return Boolean.FALSE;
  }
}
