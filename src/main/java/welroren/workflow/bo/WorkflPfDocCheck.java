package welroren.workflow.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welroren.secsignerext.BusinessObject;

/**
 * A document that the signer of a portfolio step must check (table WorkflPfDocCheck).
 */
public class WorkflPfDocCheck extends BusinessObject {

  private Long workflPfStepId;
  private Long workflPortfolioId;
  private Long workflDocumentId;
  // --- the external signer's wizard
  private String checkItems;

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getDocumentId() {
    return workflDocumentId;
  }

  // --- the external signer's wizard

  /** The points the signer confirms (stored separated by commas); empty for none. */
  public List<String> getCheckItems() {
    return checkItems == null || checkItems.isBlank() ? new ArrayList<>() : Arrays.asList(checkItems.split("\\s*,\\s*"));
  }
}
