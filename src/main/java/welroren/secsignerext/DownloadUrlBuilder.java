package welroren.secsignerext;

import java.util.HashMap;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The download links of portfolios and the entries of their documents in the portfolio lists.
 */
public final class DownloadUrlBuilder {

  private DownloadUrlBuilder() {
  }

  /** The page where the user downloads the portfolio's documents at the step. */
  public static String downloadUrl(WorkflPortfolio portfolio, Long stepId, String userName) {
    return UrlBuilder.forOrg(portfolio.getOrgId()).path("/rest/signatureportal/v1/ui/SignatureDownload/")
        .addParam("portfolioid", portfolio.getId()).addParam("stepid", stepId).addParam("username", userName)
        .build();
  }

  /** The document's entry: its id, file name, title, whether it is valid, and its download path. */
  public static HashMap<String, Object> build(WorkflDocument document) {
    HashMap<String, Object> entry = new HashMap<>();
    entry.put("docid", document.getId());
    entry.put("filename", document.getFileName());
    entry.put("title", document.getTitle());
    entry.put("valid", document.getValid());
    entry.put("url", "/rest/signatureportal/v1/SPWorkflowDocument/" + document.getId());
    return entry;
  }
}
