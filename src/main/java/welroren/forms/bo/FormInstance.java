package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.PortfolioNameExtractor;

/**
 * The form that the signer of a portfolio step fills (table FormInstance).
 */
public class FormInstance extends BusinessObject implements PortfolioNameExtractor {

  private Long workflPortfolioId;
  private Long workflPfStepId;
  private Long formId;
  // --- the external signer's wizard
  private String name;
  private Long documentId;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  // --- the external signer's wizard

  /** The name the signer sees. */
  @Override
  public String getName() {
    return name;
  }

  public Long getFormId() {
    return formId;
  }

  /** The document of the portfolio the form is filled into, null for none. */
  public Long getDocumentId() {
    return documentId;
  }

  // --- forms of PDF documents (RemoteSignatureService.createFormInstance)

  public void setFormId(Long formId) {
    this.formId = formId;
  }
}
