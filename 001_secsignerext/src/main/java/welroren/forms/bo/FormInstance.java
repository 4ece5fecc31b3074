package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The form that the signer of a portfolio step fills (table FormInstance).
 */
public class FormInstance extends BusinessObject {

  private Long workflPortfolioId;
  private Long workflPfStepId;
  private Long formId;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  // --- forms of PDF documents (RemoteSignatureService.createFormInstance)

  public Long getFormId() {
    return formId;
  }

  public void setFormId(Long formId) {
    this.formId = formId;
  }
}
