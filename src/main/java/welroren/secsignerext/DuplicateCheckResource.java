/*
 * Serves a REST endpoint that reads and replaces one organization's duplicate-check configuration,
 * which is a config row plus one item row per checked profile column. GET starts from a fixed
 * default answer in which every known column is false, then overlays what the database holds for
 * the org. PUT deletes the org's config first and, only when enabling is requested, inserts a new
 * config and then one item per selected column, in that order because items need the config's id.
 * Both handlers require a permission and a non-null org id, and DELETE is rejected.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.DuplCheckItem;

public class DuplicateCheckResource extends RestResourceBase {

	public DuplicateCheckResource(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
			ServiceFactory serviceFactory) {
		super(connection, params, path, orgId, serviceFactory);
	}

	@Override
	public StringBuilder getAdditionalInfo() {
		return null;
	}

	@Override
	protected Set<Integer> getIgnoredParameterIndexes() {
		return INDEXES_DUPLICATE_CHECK;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, CardException,
			ApiException {
		// GET accepts no path segments, and this check runs before the permission check, so a bad
		// path fails even for unauthorized callers.
		if (hasPathParameters()) {
			throw invalidPathException();
		}

		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration", requestContext, connection)) {

			final Long orgId = getOrgId();
			if (orgId == null) {
				throw new ApiException("Cannot get duplicate check entries. OrgId is null.", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}

			Log.info("Get duplicate check config for org " + orgId + " by user " + permissionChecker.getUserName());

			// setup default map to be returned in case of discrepancies between table DuplCheckItems and table DuplCheckConf
			final Map<String, Boolean> itemsDefaultMap = new LinkedHashMap<String, Boolean>();
			
			// These fifteen keys are the only column names GET will report, and they act as the
			// allow-list for database items; the LinkedHashMap keeps this order in the response.
			itemsDefaultMap.put("IdProfile.title",					false);
			itemsDefaultMap.put("IdProfile.nobilityTitle",			false);
			itemsDefaultMap.put("IdProfile.firstName",				false);
			itemsDefaultMap.put("IdProfile.middleName",				false);
			itemsDefaultMap.put("IdProfile.lastName",				false);
			itemsDefaultMap.put("IdProfile.birthDate",				false);
			itemsDefaultMap.put("IdProfile.birthPlace", 			false);
			itemsDefaultMap.put("IdProfile.birthCountry",			false);
			itemsDefaultMap.put("IdProfile.emailAddress",			false);
			itemsDefaultMap.put("IdProfile.address1",				false);
			itemsDefaultMap.put("IdProfile.address2",				false);
			itemsDefaultMap.put("IdProfile.city",					false);
			itemsDefaultMap.put("IdProfile.zip",					false);
			itemsDefaultMap.put("IdProfile.state",					false);
			itemsDefaultMap.put("IdProfile.country",				false);
			
			// Returned unchanged when the org has no config or a config without items, so callers
			// always see all four keys.
			final Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
			resultMap.put("enabled",			false);
			resultMap.put("profileupdate",		false);
			resultMap.put("ignorenullvalues",	false);
			resultMap.put("items",				itemsDefaultMap);
			
			final DuplCheckConfManager duplCheckConfManager = new DuplCheckConfManager(requestContext, getDatabaseContext());
			final DuplCheckConf duplCheckConf = duplCheckConfManager.findByOrgId(getOrgId(), connection);
			
			if(duplCheckConf == null) {

				Log.debug("Did not find a duplicate check config for org '" + orgId + "'.");
			}
			else {

				final List<DuplCheckItem> duplCheckItems = duplCheckConf.getDuplicateCheckItems();
				if(duplCheckItems == null || duplCheckItems.isEmpty()) {

					Log.debug("Found a duplicate check config for org '" + orgId + "' but no corresponding duplicate check items.");
				}
				else {

					boolean ignoreNullValues	= false;
					boolean enabled				= false;
					for (DuplCheckItem duplCheckItem : duplCheckItems) {
						// Set if any item has the flag; for example, items with false, true and
						// false give true.
						ignoreNullValues		|= (duplCheckItem.getIgnoreNullValues()).booleanValue();

						// Every default value is a non-null false, so null here means only that
						// the column name is not one of the known keys.
						if(itemsDefaultMap.get(duplCheckItem.getColumnName()) == null) {

							Log.warn("Duplicate check item from database '" + duplCheckItem.getColumnName() + "' is not valid.");
						}
						else {

							// Becomes true once at least one stored item names a known column; a
							// config whose items are all unknown names still reports enabled
							// false.
							enabled |= true;

							itemsDefaultMap.put(duplCheckItem.getColumnName(),	true);
						}
					}

					resultMap.put("enabled",			enabled);
					// Profile update comes from the config row, but only when items exist;
					// otherwise the default false stays.
					resultMap.put("profileupdate",		duplCheckConf.getProfileUpdate());
					resultMap.put("ignorenullvalues",	ignoreNullValues);
					resultMap.put("items",				itemsDefaultMap);
				}
			}

			// Replaces the inherited response data with the assembled map.
			responseData = resultMap;

		} else {
			throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to get duplicate check configuration.", HttpURLConnection.HTTP_FORBIDDEN);
		}
	}

	@Override
	protected void doPut(RequestContext requestContext, Connection connection) throws SQLException, CardException,
			ApiException {
		// Unlike GET, permission is checked before the path, so an unauthorized caller gets 403
		// regardless of path.
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration", requestContext, connection)) {

			Log.info("Update duplicate check configuration.");

			if (hasPathParameters()){
				throw invalidPathException();
			}

			final Long orgId = getOrgId();
			if (orgId == null) {
				throw new ApiException("Cannot update duplicate check entries. OrgId is null.", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}

			// The delete below runs before the enable flag is read, so a PUT with
			// enable-duplicate-check absent or not "true" leaves the org with no config, which GET
			// then reports as all defaults.
			final DuplCheckConfManager duplCheckConfManager = new DuplCheckConfManager(requestContext, getDatabaseContext());

			// first delete existing DuplCheckConf-entries for this org
			duplCheckConfManager.deleteByOrgId(orgId, connection);

			// if functionality is not enabled in parameters, do nothing
			if(!Boolean.parseBoolean(getRequestParameter("enable-duplicate-check"))) {
				
				return;
			}
			
			// insert a new DuplCheckConf-entry for this org
			final DuplCheckConf duplCheckConf = new DuplCheckConf();
			duplCheckConf.setOrgId(orgId);
			// Boolean.valueOf is true only for "true" in any case; a missing parameter gives
			// false.
			duplCheckConf.setProfileUpdate(Boolean.valueOf(getRequestParameter("enable-duplicate-check-profile")));
			duplCheckConf.setDateChanged(new Date());
			duplCheckConf.setModifiedBy(getCurrentUser());

			try {
				// Items below reference duplCheckConf.getId(), so this insert must run before
				// them.
				duplCheckConfManager.insert(duplCheckConf, connection);
			}
			catch (DatabaseException e) {

				throw new ApiException("Cannot insert updated duplicate check config: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
			}

			// insert new DuplCheckItem-entries corresponding to the DuplCheckConf-entry inserted above and the list passed in request parameters
			final DuplCheckItemManager duplCheckItemManager	= new DuplCheckItemManager(requestContext, getDatabaseContext());
			
			// One flag is applied to every item, which is why GET can merge the items' flags with
			// OR.
			final Boolean ingnoreNullValues	= Boolean.valueOf(getRequestParameter("ignore-null-values"));

			for (String paramKey : getRequestParameters().keySet()) {

				// Only parameters named IdProfile.* whose value parses as true become items; for
				// example, IdProfile.city=true is stored and IdProfile.zip=false is skipped. Names
				// outside GET's key set are stored but later logged by GET as not valid.
				if(paramKey.startsWith("IdProfile.") && Boolean.parseBoolean(getRequestParameter(paramKey))) {

					final DuplCheckItem duplCheckItem = new DuplCheckItem();
					duplCheckItem.setDuplCheckConfId(duplCheckConf.getId());
					duplCheckItem.setColumnName(paramKey);
					duplCheckItem.setIgnoreNullValues(ingnoreNullValues);

					try {
						duplCheckItemManager.insert(duplCheckItem, connection);
					}
					catch (DatabaseException e) {

						Log.error(e, "Cannot insert entry '" + paramKey + "' into table DuplicateCheck");
						// A failing item stops the loop, so later selected columns are not
						// inserted.
						throw new ApiException("Cannot insert entry '" + paramKey + "' into table DuplicateCheck: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
					}
				}
			}
		} else {
			throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to update duplicate check configuration.", HttpURLConnection.HTTP_FORBIDDEN);
		} 
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws ApiException {
		// DELETE is not supported; every call throws.
		throw methodNotAllowedException();
	}
}
