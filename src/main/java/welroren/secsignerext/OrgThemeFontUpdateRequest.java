/*
 * Serves update and delete calls on an organisation's theme font records. Update with an ID
 * parameter uses the first ID: it builds a partial OrgThemeFont from the name and description
 * parameters and loads the stored record. It then writes the change through OrgThemeFontDao and
 * refreshes the organisation's text provider only once exactly one row has changed. Without an ID
 * it falls back to the parent update. Delete needs exactly one ID and refreshes the text provider
 * after the DAO call.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgThemeFont;

public class OrgThemeFontUpdateRequest extends OrgRestRequest {

	public OrgThemeFontUpdateRequest(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
			ServiceFactory serviceFactory) {
		super(connection, params, path, orgId, serviceFactory);
	}

	@Override
	protected void initialize(RequestContext ctx, Connection dbCn) throws ApiException {
		this.result = this.loadResult(ctx, dbCn);
	}

	@Override
	protected void update(RequestContext ctx, Connection dbCn) throws WorkflowException, SQLException, ApiException  {
		if (this.hasIdParam()) {
			this.updateOrgThemeFont(this.getIdParam(0), ctx, dbCn);
		} else {
			super.update(ctx, dbCn);
		}
	}

	private final void updateOrgThemeFont(Long pkId, RequestContext ctx, Connection dbCn) throws ApiException {		
		Long pkOrgId = this.getOrgId();

		String newName = this.getParam("name");
		String newDescription = this.getParam("description");
		
		OrgThemeFontDao fontDao = new OrgThemeFontDao(ctx, this.getServiceFactory());
		
		OrgThemeFont changedFont = new OrgThemeFont();	
		changedFont.setName(newName);
		// An absent description parameter makes the font call clearFields for that field instead
		// of setting it, while name is set even when its parameter is null.
		if (newDescription == null) changedFont.clearFields("description");
		else changedFont.setDescription(newDescription);
		
		OrgThemeFont oldFont = fontDao.find(pkId);
		
		try {
			long count = fontDao.update(changedFont, oldFont, dbCn);
			if (count == 0) throw this.entityNotFound("OrgThemeFont", (Object) pkId);
			else if (count > 1) throw this.invalidCount("Updated " + count + " entries in OrgThemeFont with ID '"+ pkId +"'. Must be exactly 1!");
		}catch(WorkflowException | SQLException | DatabaseException e) {
			throw this.updateFailed("Cannot update org theme font", e);
		}
		ctx.getTextProvider(pkOrgId).refresh(dbCn);
	}

	@Override
	protected void delete(RequestContext ctx, Connection dbCn) throws ApiException, WorkflowException, SQLException {
		// Zero or several IDs are rejected with invalidRequest before any DAO is created.
		int pkIds = this.getIdParamCount();
		if (pkIds == 1) {
			Long pkId = this.getIdParam(0);
			
			OrgThemeFontDao fontDao = new OrgThemeFontDao(ctx, this.getServiceFactory());			
			fontDao.delete(pkId, this.getOrgId(), dbCn);
			ctx.getTextProvider(this.getOrgId()).refresh(dbCn);
		} else {
			throw this.invalidRequest();
		}
	}
}
