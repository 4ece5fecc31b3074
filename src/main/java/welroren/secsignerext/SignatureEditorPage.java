package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The links to the signature pages of the portal: the page of an external signer (opened with the
 * secret of its link) and the page where a user signs a portfolio's step.
 */
public final class SignatureEditorPage {

  private SignatureEditorPage() {
  }

  /** The page of the external signer with the secret, with the query if one is given. */
  public static String editorUrl(Long orgId, String secret, String query) {
    return UrlBuilder.build(orgId, "/rest/signatureportal/v1/ui/SignaturePublic/" + secret)
        + (query == null ? "" : "?" + query);
  }

  /** The page where the user signs the portfolio's step. */
  public static String editorUrlWithParam(WorkflPortfolio portfolio, Long stepId, String userName) {
    return UrlBuilder.forOrg(portfolio.getOrgId()).path("/rest/signatureportal/v1/ui/SignatureEditor/")
        .addParam("portfolioid", portfolio.getId()).addParam("stepid", stepId).addParam("username", userName)
        .build();
  }
}
