package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collections;
import java.util.Set;

/**
 * REST rest/v1/Ticket: GET EmailConfirmation/V/&lt;secret&gt;, the link of the address confirmation
 * mail of {@link EmailValidationTicketManager}, confirms the e-mail address and answers a short
 * page. Anybody may open it; a ticket that is unknown, expired or for a changed address gives 400.
 */
public class TicketResource extends RestResourceBase {

  public TicketResource(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected Set<Integer> getAllowedStatusIds() {
    return Collections.emptySet();
  }

  @Override
  protected void initialize(RequestContext ctx, Connection dbCn) throws ApiException {
    // rest, v1, Ticket, EmailConfirmation, V, <secret>
    String[] parts = StringUtil.split(getPath().getPath(), '/');
    if (parts.length != 6 || !"EmailConfirmation".equals(parts[3]) || !"V".equals(parts[4])) {
      throw new ApiException("There is no ticket '" + getPath().getPath() + "'.", 404);
    }
    InetAddress proxyAddress = getRequest().getForwardedFor() != null ? getClientAddress() : null;
    try {
      ctx.getEmailValidationTicketManager().confirmEmailAddress(parts[5], getOrgId(), getRemoteAddress(),
          getRequest().getUserAgent(), proxyAddress, true, dbCn);
    } catch (WorkflowException | ErrorCodeException e) {
      throw new ApiException(e.getMessage(), 400, e);
    }
  }

  @Override
  public StringBuilder getDebugInfo() {
    return new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>E-mail address confirmed</title>"
        + "</head><body><p>Your e-mail address has been confirmed.</p></body></html>");
  }
}
