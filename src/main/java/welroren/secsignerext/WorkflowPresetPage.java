/*
 * Builds on the portfolio page's state loading, then forces start mode, clears the context name
 * and stores a preset id taken from the first path parameter before the start permission check
 * runs again.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

public class WorkflowPresetPage extends WorkflowPortfolioPage {

  public WorkflowPresetPage(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected void loadPageState(
      final RequestContext ctx,
      final Connection con)
      throws SQLException, WorkflowException, ApiException {

    // load the portfolio
    super.loadPageState(ctx, con);

    // Only the field changes, so getPageTemplate keeps the start-mode section whatever state the
    // loaded portfolio is in.
    notStarted = true;

    final Long wfPresetId = getLongParameter(0);
    pageData.put("contextwf", null);
    pageData.put("wfPresetId", wfPresetId);
    // Runs after the preset entries are in pageData, since the parent's call ran before they were
    // set.
    SignaturePortalBase.checkStartPermission(pageData, ctx, permissionChecker, con);
  }

}
