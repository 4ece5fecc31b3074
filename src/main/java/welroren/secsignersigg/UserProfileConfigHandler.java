/*
 * Reads and replaces an organization's ID profile configuration. A GET with no path returns the
 * stored profile of the organization, and a GET with one segment returns the profile for that user
 * id, built from the profile plus the workflow configuration. A POST with no path deletes the
 * stored profile and inserts a new one built from the posted fields. Each method puts its map into
 * result, and buildOutput returns null. Refused permission checks end in a 403, and PUT is
 * refused.
 */
package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import welroren.secsignerext.DatabaseException;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.Log;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServiceFactory;
import welroren.user.bo.IdProfileConf;
import welroren.workflow.bo.WorkflowConf;

/**
 * Handles requests of users profile configuration.
 * <p>
 * Returns configuration of a SecSign ID user, which depends on the profile configuration and the workflow configuration defined for the organization.
 * </p>
 */
public class UserProfileConfigHandler extends BaseRestHandler
{

	public UserProfileConfigHandler(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
			ServiceFactory serviceFactory)
	{
		super(connection, params, path, orgId, serviceFactory);
	}

	@Override
	protected Set<Integer> getResultSet()
	{
		return ALLOWED_IDS;
	}

	@Override
	protected void processGet(final RequestContext authorizeContext, final Connection con) throws SQLException, HttpException, ServiceException
	{
		// The number of path segments picks the action: zero means the organization profile, one
		// means a user id, and more gives a 400.
		if (getPathSegmentCount() == 1)
		{
			this.result = loadProfileForUser(getPathSegment(0), authorizeContext, con);
		}
		else if (getPathSegmentCount() == 0)
		{
			this.result = loadDefaultProfile(authorizeContext, con);
		}
		else
		{
			throw badRequest();
		}
	}

	@Override
	protected void processPost(final RequestContext authorizeContext, final Connection con) throws SQLException, HttpException, ServiceException
	{
		// POST takes no path segments, because it always writes the profile of the current
		// organization.
		if (hasPathSegment())
		{
			throw badRequest();
		}
		else
		{
			this.result = saveProfile(authorizeContext, con);
		}
	}

	@Override
	protected void rejectPut(final RequestContext authorizeContext, final Connection con) throws ServiceException
	{
		throw methodNotAllowed();
	}

	/**
	 * Needs the getProfileConfiguration permission, then loads the stored profile of the current
	 * organization and converts it with toMap.
	 */
	private final Map<String, Object> loadDefaultProfile(final RequestContext authorizeContext, final Connection con) throws ServiceException, SQLException, HttpException
	{
		if (!SessionContext.checkPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", authorizeContext, con))
		{
			final String err = "User '" + SessionContext.getUserName() + "' is not allowed to get user profile configuration.";
			throw new ServiceException(err, 403);
		}
		final Long orgId = getOrgId();

		final IdProfileConf profile = new ProfileConfigDao(authorizeContext, getDbConfig()).loadByOrgId(orgId, con);
		return toMap(profile);
	}

	private final Map<String, Object> loadProfileForUser(final String userId, final RequestContext authorizeContext, final Connection con) throws ServiceException, SQLException, HttpException
	{
		// A user may read their own profile (the user id is compared ignoring case) without
		// getProfileConfiguration; anyone else needs that permission.
		if (!userId.equalsIgnoreCase(SessionContext.getUserId()))
		{
			if (!SessionContext.checkPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", authorizeContext, con))
			{
				final String err = "User '" + SessionContext.getUserName() + "' is not allowed to get user profile configuration.";
				throw new ServiceException(err, 403);
			}

		}
		// Callers holding updateUserIdProfileData get the built-in default profile of the
		// organization, not the stored configuration, and no database read is made for it.
		if (SessionContext.checkPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", authorizeContext, con))
		{
			return toMap(ProfileConfigDao.getDefaultProfileConf(getOrgId()));
		}
		final Long orgId = getOrgId();
		if (orgId == null)
		{
			final String err = "Cannot get profile configuration. OrgId is null.";
			throw new ServiceException(err, 500);
		}
		final IdProfileConf profConf = new ProfileConfigDao(authorizeContext, getDbConfig()).loadByOrgId(orgId, con);
		final WorkflowConf secSignId = new WorkflowConfigDao(authorizeContext, getDbConfig()).loadByOrgId(orgId, con);
		// The stored profile and the workflow configuration are merged into one map. The
		// workflow's property map is then added on top, so its keys overwrite merged values that
		// have the same name.
		final Map<String, Object> profile = ProfileMapUtils.merge(toMap(profConf), toMap(secSignId));
		profile.putAll(secSignId.getPropertyMap());
		return profile;
	}

	/**
	 * Replaces the profile rather than updating it. The existing row of the organization is
	 * deleted first, then a new IdProfileConf is preset with setAllFieldsTrue, filled from the
	 * request and inserted. Fields the request omits keep whatever that preset gave them.
	 */
	private final Map<String, Object> saveProfile(final RequestContext authorizeContext, final Connection con) throws ServiceException, SQLException, HttpException
	{
		if (!SessionContext.checkPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration", authorizeContext, con))
		{
			final String err = "User '" + SessionContext.getUserName() + "' is not allowed to update user profile configuration.";
			throw new ServiceException(err, 403);
		}
		Log.info("Update idprofile configuration.");
		final Long orgId = getOrgId();
		if (orgId == null)
		{
			final String err = "Cannot update profile configuration. OrgId is null.";
			throw new ServiceException(err, 500);
		}
		final ProfileConfigDao profileConfigDao = new ProfileConfigDao(authorizeContext, getDbConfig());
		final IdProfileConf currConf = new IdProfileConf();
		currConf.setOrgId(orgId);
		profileConfigDao.delete(currConf, con);
		final IdProfileConf idProfileConf = new IdProfileConf();
		idProfileConf.setOrgId(orgId);
		idProfileConf.setDateChanged(new Date());
		idProfileConf.setModifiedBy(getModifierId());
		idProfileConf.setAllFieldsTrue();
		final Map<String, Object> profileFields = getProfileFields();
		final Map<String, Method> setterMap = IdProfileSetters.settersByName(idProfileConf);
		// Each posted name is lower-cased and matched to a setter, and names without a setter are
		// ignored. A setter call that throws, e.g. on a value of the wrong type, is logged and
		// that field is skipped, so the save still goes on.
		for (final String name : profileFields.keySet())
		{
			final String lcName = name.toLowerCase();
			final Method setterMethod = setterMap.get(lcName);
			if (setterMethod != null)
			{
				try
				{
					// A null value makes the getClass check below throw; the catch logs it and the
					// field keeps its preset value.
					final Object value = profileFields.get(name);
					// index fields sent as Long are converted before being set
					if (!(value.getClass() == Long.class && lcName.startsWith("index")))
					{
						setterMethod.invoke(idProfileConf, value);
					}
					else
					{
						setterMethod.invoke(idProfileConf, IndexConverter.toIndex(value));
					}
				}
				catch (Exception e)
				{
					Log.error(e);
				}
			}
		}
		try
		{
			// A failed insert becomes a 500 ServiceException that carries the database message and
			// keeps the original exception as its cause.
			profileConfigDao.insert(idProfileConf, con);
		}
		catch (DatabaseException dbEx)
		{
			Log.errorWithMessage(dbEx, "Cannot insert new configuration into table IdProfileConf");
			throw (ServiceException) new ServiceException("Cannot insert entry configuration into table IdProfileConf: " + dbEx.getMessage(), 500).initCause(dbEx);
		}
		// The returned map is built from the object assembled in this method.
		return toMap(idProfileConf);
	}

	@Override
	public StringBuilder buildOutput()
	{
		return null;
	}

}
