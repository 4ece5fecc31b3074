/*
 * A read-only REST resource that allows only the statusIdsBasic ids and skips initialization. It
 * answers every update or delete with the ApiException from unsupportedOperation and leaves result
 * creation to RestResourceBase.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

public class UnsupportedRestRequest extends RestResourceBase implements ReadOnlyRequest {

	public UnsupportedRestRequest(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
			ServiceFactory serviceFactory) {
		super(connection, params, path, orgId, serviceFactory);
	}

	@Override
	protected Set<Integer> getAllowedStatusIds() { return statusIdsBasic; }

	@Override
	protected void initialize(RequestContext ctx, Connection dbCn) { /* NOP */ }

	@Override
	protected void update(RequestContext ctx, Connection dbCn) throws ApiException { throw unsupportedOperation(); }
	@Override
	protected void delete(RequestContext ctx, Connection dbCn) throws ApiException { throw unsupportedOperation(); }

	@Override
	public StringBuilder getDebugInfo() {
		// Returns null, not an empty builder, so callers must check for null.
		return null;
	}

    @Override
    public ResponseHandler createResult(RequestContext ctx, Connection dbCn) {
        return super.createResult(ctx, dbCn);
    }
}
