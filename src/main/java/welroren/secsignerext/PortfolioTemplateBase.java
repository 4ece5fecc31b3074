package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * The page of a workflow (portfolio) template, "PortfolioTemplate/{id}": the template's columns,
 * for a session that may see its details; without an id the page of a new template, for a session
 * that may create one. It shows signatureportal/signatureportal_template.html with the block of
 * the one mode or the other.
 */
public abstract class PortfolioTemplateBase extends SignaturePortalBase {

  private boolean newTemplate;

  protected PortfolioTemplateBase(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected void loadPageState(RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
    newTemplate = getParamCount() == 0;
    if (newTemplate) {
      checkPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", ctx, con);
    } else {
      Long templateId = getLongParameter(0);
      checkTemplatePermission(templateId,
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", true, true, true, ctx,
          con);
      pageData.putAll(WorkflowListBase.toMap(getWorkflow(templateId, ctx, con)));
    }
  }

  @Override
  public StringBuilder getPageTemplate() {
    StringBuilder html = getTemplate(new String[] {"signatureportal/signatureportal_template.html"});
    StringUtil.appendFlags(html, Set.of(newTemplate ? "%template-edit-mode%" : "%template-new-mode%"));
    return html;
  }
}
