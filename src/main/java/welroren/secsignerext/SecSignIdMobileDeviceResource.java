/*
 * Manages the mobile devices bound to a SecSign ID over REST, choosing the action by HTTP method
 * and path segment count. GET returns the supported device types, a named ID's devices keyed by
 * device id, or their count. PUT changes a device's enabled status and DELETE removes devices;
 * both first check user permissions, then an org-level permission decides whether the change is
 * written to a shadow table as a pending action or applied at once. A pending shadow entry blocks
 * a second one for the same device, which surfaces as HTTP 409.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

public class SecSignIdMobileDeviceResource extends RestResourceBase {

	public SecSignIdMobileDeviceResource(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
			ServiceFactory serviceFactory) {
		super(connection, params, path, orgId, serviceFactory);
	}

	@Override
	public StringBuilder getAdditionalInfo() {
		return null;
	}

	@Override
	protected Set<Integer> getIgnoredParameterIndexes() {
		return INDEXES_MOBILE_DEVICES;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection)
			throws SQLException, CardException, ApiException {
		if (hasPathParameters()) {
			// Two segments are read as {SecSignID name, "Count"}; any other second segment adds
			// nothing and the response stays empty.
			if (getPathParameterCount() == 2) {
				// GET a count of mobile devices for the user specified.
				if ("Count".equalsIgnoreCase(getPathParameter(1))) {
					if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount", requestContext, connection)) {
						throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to get count of mobile devices of a secsign id.", HttpURLConnection.HTTP_FORBIDDEN);
					} else {
						final SecSignID ssid = findSecSignId(getPathParameter(0), requestContext, connection);
						final MobileDeviceManager mobileDeviceManager = new MobileDeviceManager(requestContext, getDatabaseContext());
						final MobileDevice mobileDevice = new MobileDevice();
						mobileDevice.setSecSignIdId(ssid.getId());
						// The example device carries only the SecSign ID's id, so every device of
						// that ID is counted.
						final long count = mobileDeviceManager.count(mobileDevice, connection);
						responseData.put("count", count);
					}
				}
			} else if (getPathParameterCount() == 1) {
				// GET a list of all mobile devices for the user specified.
				if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices", requestContext, connection)) {
					throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of mobile devices of a secsign id.", HttpURLConnection.HTTP_FORBIDDEN);
				} else {
					final SecSignID ssid = findSecSignId(getPathParameter(0), requestContext, connection);
					final MobileDeviceManager mobileDeviceManager = new MobileDeviceManager(requestContext, getDatabaseContext());
					final List<MobileDevice> lst = mobileDeviceManager.findBySecSignId(ssid.getId(), connection);
					for (MobileDevice md : lst) {
						// Keys are the devices' database ids as strings, so the response is a map
						// rather than an ordered list.
						responseData.put(md.getId().toString(), toResponseValue((BusinessObject) md));
					}
				}
			}
		} else {
			// if no SecSignId specified, return a list of supported mobile device types.
			final List<MobileDeviceType> lst = new MobileDeviceTypeManager(requestContext, getDatabaseContext()).findAll(connection);
			// A null list from the manager yields an empty response instead of a failure.
			if(lst != null) {
				for(final MobileDeviceType mdt : lst) {
					// Each type id maps to the display name from MobileDeviceType.getTypeName.
					responseData.put(mdt.getId().toString(), MobileDeviceType.getTypeName(mdt.getId().intValue()));
				}
			}
		}
	}

	@Override
	protected void doPut(RequestContext requestContext, Connection connection) throws SQLException, CardException,
			ApiException {
		if (!hasPathParameters()) {
			throw invalidPathException();
		}

		// extract the device index from the request
		Long devIndex = null;
		
		// With two segments the device number is the second one, otherwise the first; for example,
		// /alice/5 gives 5 and /7 gives 7.
		if(getPathParameterCount() == 2){
			devIndex = getPathParameterAsLong(1);
		}else{
			devIndex = getPathParameterAsLong(0);
		}

		// update the status of a mobile device
		if ("status".equalsIgnoreCase(getRequestParameter("update"))) {
			final MobileDeviceManager mobileDeviceManager = new MobileDeviceManager(requestContext, getDatabaseContext());
			final String statusParam = getRequestParameter("status");
			if (statusParam == null) {
				throw invalidParameterException();
			}
			// Only the exact string "1" enables; any other value, including "true", disables.
			final Boolean status = statusParam.equals("1");
			// check for block/unblock permission if no update permission
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", requestContext, connection)) {
				// Without the general update permission, the caller needs unblock permission to
				// enable or block permission to disable.
				if (status) { // enable a mobile device
					if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", requestContext, connection)) {
						throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to update mobile devices (unblock) for a secsign id.", HttpURLConnection.HTTP_FORBIDDEN);
					}
				} else {	// disable a mobile device
					if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", requestContext, connection)) {
						throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to update mobile devices (block) for a secsign id.", HttpURLConnection.HTTP_FORBIDDEN);
					}	
				}
			}

			// check if user has org-level permissions
			final Long orgId = getOrgId();
			final OrgPermissionChecker orgPermissionChecker = new OrgPermissionChecker(requestContext, getDatabaseContext());

			boolean hasOrgBlockPermission = false;
			// Only the org permission matching the requested direction counts, so an org that may
			// block but not unblock routes enabling to the direct update.
			if (!status && orgPermissionChecker.hasOrgPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", orgId, connection)) {
				hasOrgBlockPermission = true;
			}

			boolean hasOrgUnblockPermission = false;
			if (status && orgPermissionChecker.hasOrgPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", orgId, connection)) {
				hasOrgUnblockPermission = true;
			}

			// with organization permissions -> store the change in the mobile device shadow table; else update the device directly
			if (hasOrgBlockPermission || hasOrgUnblockPermission) {
				// The number from the path is used here as the device's database id, as it is in
				// the direct update below.
				final MobileDevice mdExample = mobileDeviceManager.findById(devIndex, connection);
				mdExample.setEnabled(status);

				final SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, getDatabaseContext());
				final SecSignID secSignId = secSignIdDao.findById(mdExample.getSecSignIdId(), connection);

				Log.debug("Store mobile device for secsignid with '" + secSignId + "' in shadow database table.");

				final MobDeviceShadowManager mobileDeviceShadowManager = new MobDeviceShadowManager(requestContext, getDatabaseContext());
				// The shadow copies the device with its new enabled state; the device row itself
				// is not changed on this path.
				final MobDeviceShadow mobDeviceShadow = mobileDeviceShadowManager.createShadow(mdExample);
				mobDeviceShadow.setOrgId(getOrgId());
				mobDeviceShadow.setModifiedBy(getCurrentUser());
				mobDeviceShadow.setDateChanged(new Date());
				mobDeviceShadow.setActionType(ActionType.UPDATE_MOBILE_DEVICE);

				// An integrity violation on insert means a shadow entry for this device already
				// awaits confirmation, reported as 409 Conflict.
				try {
					mobileDeviceShadowManager.insert(mobDeviceShadow, connection);
				} catch (DatabaseException e) {
					Log.exception(e);
					throw databaseErrorException("Cannot store mobile device of SecSignID '" + secSignId + "' in shadow table", e);
				}
				catch(SQLIntegrityConstraintViolationException ex) {
					Log.exception(ex);
					throw new ApiException("Cannot update status of mobile device of SecSignID '" + secSignId + "' because another update needs to be confirmed first", HttpURLConnection.HTTP_CONFLICT);
				}
			} else {
				// The update selects rows by id through exampleMD and writes only the enabled
				// field carried by newMD.
				final MobileDevice exampleMD = new MobileDevice();
				exampleMD.setId(devIndex);
				final MobileDevice newMD = new MobileDevice();
				newMD.setEnabled(status);
				try {
					mobileDeviceManager.update(newMD, exampleMD, connection);
				} catch (DatabaseException e) {
					Log.exception(e);
					throw databaseErrorException("Cannot update status of mobile device", e);
				}
			}
		} else {
			// Any value of "update" other than "status", or none, is rejected.
			throw invalidParameterException();
		}
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SQLException, CardException,
			ApiException {
		// Permission is checked before the path, so unauthorized callers get 403 even for a
		// malformed path.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", requestContext, connection)) {
			throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to delete mobile devices for a secsign id.", HttpURLConnection.HTTP_FORBIDDEN);
		}

		// extract SecSign ID name and device indexes from the request
		if (!hasPathParameters()) {
			throw invalidPathException();
		}
		final String secSignIdName = getPathParameter(0);
		// The second segment is parsed as an array, so one request can delete several devices.
		final Long[] devIndexes = getPathParameterAsLongArray(1);

		// check if user has org-level permissions
		final Long orgId = getOrgId();
		final OrgPermissionChecker orgPermissionChecker = new OrgPermissionChecker(requestContext, getDatabaseContext());

		boolean hasOrgDeletePermission = false;
		// Org-level delete permission routes every index to the shadow table; otherwise devices
		// are deleted at once.
		if (orgPermissionChecker.hasOrgPermission("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", orgId, connection)) {
			hasOrgDeletePermission = true;
		}

		if (hasOrgDeletePermission) {
			// org-level, use shadow table
			final MobileDeviceManager mobileDeviceManager = new MobileDeviceManager(requestContext, getDatabaseContext());
			final SecSignID secSignId = findSecSignId(secSignIdName, requestContext, connection);
			for (Long idx : devIndexes) {
				final MobileDevice mdExample = new MobileDevice();
				// Here devices are matched by device index within the SecSign ID, not by database
				// id as PUT does.
				mdExample.setDeviceIndex(idx);
				mdExample.setSecSignIdId(secSignId.getId());

				final List<MobileDevice> lst = mobileDeviceManager.findByExample(mdExample, connection);
				// An index with no match is skipped silently; more than one match stops the whole
				// request with 500.
				if (!lst.isEmpty()) {
					if(lst.size() == 1) {
						final MobileDevice mobileDevice = lst.get(0);

						Log.debug("Store mobile device for secsignid with '" + secSignId + "' in shadow database table to be deleted after confirmation.");

						final MobDeviceShadowManager mobileDeviceShadowManager = new MobDeviceShadowManager(requestContext, getDatabaseContext());
						// The shadow records a pending delete; the device row stays until the
						// action is confirmed.
						final MobDeviceShadow mobDeviceShadow = mobileDeviceShadowManager.createShadow(mobileDevice);
						mobDeviceShadow.setOrgId(getOrgId());
						mobDeviceShadow.setModifiedBy(getCurrentUser());
						mobDeviceShadow.setActionType(ActionType.DELETE_MOBILE_DEVICE);
						mobDeviceShadow.setDateChanged(new Date());

						try {
							mobileDeviceShadowManager.insert(mobDeviceShadow, connection);
						} catch (DatabaseException e) {
							Log.exception(e);
							throw databaseErrorException("Cannot store mobile device of SecSignID '" + secSignId + "' in shadow table", e);
						}
						catch(SQLIntegrityConstraintViolationException ex) {
							Log.exception(ex);
							throw new ApiException("Cannot update status of mobile device of SecSignID '" + secSignId + "' because another update needs to be confirmed first", HttpURLConnection.HTTP_CONFLICT);
						}
					} else {
						throw new ApiException("Error deleting the mobile device with index " + idx + " of the SecSign ID with the name '" + secSignId.getName() + "': ", HttpURLConnection.HTTP_INTERNAL_ERROR);
					}
				}
			}
		} else {
			// user-level, delete the devices directly
			final boolean withDelout = true;
			Log.info("Delete mobile devices for secsignid  '" + secSignIdName + "'.");
			
			for (Long devIndex : devIndexes){
				try {
					// Devices are deleted one by one through the SecSign ID service, and an error
					// code on any index stops the loop, leaving later indexes in place.
					getSecSignIdService().deleteMobileDevice(secSignIdName, devIndex.longValue(), getRequestInfo(), null, withDelout, connection);
				} catch (ErrorCodeException e) {
					Log.exception(e);
					throw new ApiException(e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
				}
			}
		}
	}
}
