/*
 * Ties a signature position on a page to a portfolio, step and document given by their ids; the
 * ids can only be set, and the page number and position can only be read.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signature position on a document page for a portfolio step (table WflPfDocSigAnnot).
 */
public class WflPfDocSigAnnot extends BusinessObject {

  private Long workflPortfolioId;
  private Long workflPfStepId;
  private Long workflDocumentId;
  private Long pageNumber;
  /**
   * The position string is neither parsed nor checked here and is returned as stored.
   */
  private String position;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public void setDocumentId(Long workflDocumentId) {
    this.workflDocumentId = workflDocumentId;
  }

  public Long getPageNumber() {
    return pageNumber;
  }

  public String getPosition() {
    return position;
  }
}
