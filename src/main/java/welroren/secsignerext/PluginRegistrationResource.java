/*
 * Serves a REST resource for plugin registrations. GET either reports a fixed server version or
 * lists all registrations. DELETE removes registrations by deleting the user id behind each one's
 * PIN account. POST either updates the registration of the calling PIN account or creates a new
 * one: it validates the input, throttles by remote IP, creates a PIN account with a generated name
 * and PIN, adds it to a user group chosen by plugin type, and saves a PluginReg row. Each handler
 * fills responseData, which buildResponse later serializes, and most failures reach the client as
 * an ApiException with status 403.
 */
package welroren.secsignerext;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.PluginReg;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;

public class PluginRegistrationResource extends RestResourceBase
{

    public PluginRegistrationResource( HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
            ServiceFactory serviceFactory )
    {
        super( connection, params, path, orgId, serviceFactory );
    }

    /**
     * GET, POST and DELETE all have handlers below; the allowedMethods set inherited from the base
     * class decides which of them are reachable.
     */
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }


    @Override
    protected void doGet( RequestContext requestCtx, Connection conn )
            throws ApiException
    {

        // The ServerInfo query is answered before the permission check, so any caller can read the
        // version. It must be the only parameter and is matched case-insensitively; any other
        // parameters fall through to the bad-params error.
        if( hasParams() && getParamCount() == 1 && getParamValue( 0 ).equalsIgnoreCase( "ServerInfo" ) )
        {

            log.info( "Sending SecPki-Server-Version to client" );

            // The three parts are returned as separate integers, so the version reads 13.16.0.
            responseData = new HashMap<String, Object>();
            responseData.put("majorVersion", 13);
            responseData.put("minorVersion", 16);
            responseData.put("patchVersion", 0);

            return;
        }

        else if( hasParams() )
            throw createBadParamsException();

        // Listing registrations needs the getPluginRegs permission and no parameters.
        if( !permissionChecker.hasPermission( "welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs", requestCtx, conn ) )
            throw new ApiException(
                    "User '" + permissionChecker.getUserName()
                            + "' is not allowed to get Plugin Registrations.",
                    403 );

        PluginRegistrationDao pluginRegistrationDao = new PluginRegistrationDao(requestCtx, getDbContext());

        try
        {
            // Any failure in the DAO is logged, and the client sees the same 403 "not allowed"
            // message as for a missing permission.
            responseData = pluginRegistrationDao.getAllRegistrations(conn);
        }
        catch (Exception e)
        {
            log.error(e);

            throw new ApiException(
                    "User '" + permissionChecker.getUserName()
                            + "' is not allowed to get Plugin Registrations.",
                    403 );
        }
    }



    /**
     * Serializes whatever the last handler stored in responseData under the "plugin_registration"
     * name.
     */
    @Override
    public StringBuilder buildResponse()
    {
        return serializeResponse(responseData, "plugin_registration", true);
    }

    @Override
    protected void doDelete( RequestContext requestCtx, Connection conn ) throws ApiException
    {
        // Without parameters a DELETE is rejected with 403, not with the bad-params error, so
        // there is no "delete all" form.
        if( !hasParams() )
        {
            log.warn( "Called DELETE /rest/v2/PluginRegistration without parameters" );
            throw new ApiException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to delete Plugin Registrations",
                    403 );
        }

        if( !permissionChecker.hasPermission( "welroren.secsignid.rest.v2.PluginRegistration.deletePluginRegs", requestCtx, conn ))
        {
            throw new ApiException(
                    "User '" + permissionChecker.getUserName()
                            + "' is not allowed to delete Plugin Registrations.",
                    403 );
        }

        // Exactly one parameter is accepted, but it may carry several ids.
        if (getParamCount() > 1)
            throw createBadParamsException();

        else if (getParamCount() == 1)
        {
            String idString = getParamValue(0);
            // A value such as "12,15" yields the ids "12" and "15", which are handled in that
            // order. A blank part or a non-numeric part makes Long.parseLong throw, and the catch
            // below turns that into a 403.
            String[] ids = idString.split(",");
            PluginRegistrationDao pluginRegistrationDao = new PluginRegistrationDao(requestCtx, getDbContext());

            try
            {
                // A failure on one id stops the loop, so the ids after it are not processed.
                for (String id : ids)
                {
                    // The chain goes from the registration to its PIN account and from there to
                    // the owning user id, which is what the delete service removes.
                    PluginReg pluginReg = pluginRegistrationDao.findById(Long.parseLong(id), conn);
                    Long pinId = pluginReg.getPinId();


                    log.info("Deleting PluginReg with ID " + id + " for URL " + pluginReg.getUrl() + " and type "
                            + PluginTypeNames.getName(pluginReg.getPluginType().intValue()));


                    PinAccountService pinAccountService = new PinAccountService(requestCtx, getDbContext());
                    Pin pin = pinAccountService.findPin(pinId, conn);
                    Long deleteUserId = pin.getUserIdId();


                    log.info("Deleting PIN account with ID " + pinId + " and name " + pin.getExtAccountName());


                    DeleteUserIdRequest deleteUserIdRequest = new DeleteUserIdRequest();
                    // The user id is narrowed from Long to int because the request takes an
                    // Integer.
                    deleteUserIdRequest.setUserId(Integer.valueOf(deleteUserId.intValue()));

                    DeleteUserIdService deleteUserIdService = new DeleteUserIdService(requestCtx, getDbContext());
                    // No call here removes the PluginReg row directly; deleting the user id behind its
                    // PIN account deletes the registration with it.
                    DeleteUserIdResponse deleteUserIdResponse = deleteUserIdService.deleteUserId(deleteUserIdRequest, conn);

                    // A non-zero status counts as failure. This ApiException is raised inside the
                    // try, so the catch replaces it with the generic 403 message, and the status
                    // details only appear in the log.
                    if (deleteUserIdResponse.getStatusCode() != 0)
                    {
                        throw new ApiException(
                                "PluginRegistration DELETE request failed because the StatusCode in ResDeleteUserId is "
                                        + deleteUserIdResponse.getStatusCode() + " and StatusMsg is "
                                        + deleteUserIdResponse.getStatusMsg(),
                                403);
                    }
                }

            }
            catch (Exception e)
            {
                log.error(e);

                throw new ApiException(
                        "User '" + permissionChecker.getUserName()
                                + "' is not allowed to delete Plugin Registrations.",
                        403 );
            }
        }
        else
        {
            throw new ApiException(
                    "User '" + permissionChecker.getUserName()
                            + "' is not allowed to delete Plugin Registrations.",
                    403 );
        }

    }

    /**
     * Registration needs a licence that is set. At most one parameter is allowed, and "Update"
     * selects the update branch; any other single value, or no value, selects creation.
     */
    @Override
    protected void doPost( RequestContext requestCtx, Connection conn ) throws ApiException
    {
        /**
         * Plugin registration requires a licence
         */
        if( !requestCtx.getLicence().isSet() )
        {
            log.warn( "PluginRegistration request failed because the licence is not set" );
            throw new ApiException( "PluginRegistration Request Failed.", 403 );
        }

        // A parameter count of more than one is rejected before any branch is chosen.
        if( hasParams() && getParamCount() > 1 )
        {
            throw createBadParamsException();
        }

        PluginRegistrationDao pluginRegistrationDao = new PluginRegistrationDao(requestCtx, getDbContext());


        // The update branch needs the updatePluginRegs permission, at least one of email,
        // secSignId, pluginName or url, and a caller that is itself a PIN account.
        if (hasParams() && "Update".equalsIgnoreCase(getParamValue(0)))
        {
            if( !permissionChecker
                    .hasPermission( "welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs", requestCtx, conn ) )
            {
                log.warn( "PluginRegistration request failed because the user "
                        + permissionChecker.getUserName()
                        + " is missing the correct data process right to update a plugin registration on the id server ("
                        + "welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs" + ")" );

                throw new ApiException(
                        "PluginRegistration Request Failed.",
                        403 );
            }

            if ((getParam("email") == null) && (getParam("secSignId") == null) && (getParam("pluginName") == null) && (getParam("url") == null))
            {
                log.warn("PluginRegistration update request failed because email and secsignid and pluginName and url are not set.");

                throw new ApiException("PluginRegistration Request Failed.",  403);
            }

            // The registration to update is found through the caller's own PIN, so a caller can
            // only change the registration tied to its own account.
            Pin pin = permissionChecker.getUser().getPin();

            if( pin == null )
            {
                log.warn( "PluginRegistration request failed because the user "
                        + permissionChecker.getUserName()
                        + " is not a PIN account." );

                throw new ApiException(
                        "PluginRegistration Request Failed.",
                        403 );
            }

            Long pinId = pin.getId();
            // This stays null when no secSignId is given or when the lookup returns null; in both
            // cases the stored SecSignID link is left unchanged.
            Long secSignIdId = null;

            try
            {
                SecSignID secSignId;

                // If the lookup throws, the whole update is rejected as an unknown SecSign ID
                // username.
                if (getParam("secSignId") != null)
                {
                    secSignId = findSecSignId(getParam("secSignId"), true, requestCtx, conn);

                    if (secSignId != null)
                        secSignIdId = secSignId.getId();
                }
            }
            catch (Exception e)
            {
                log.error(e);

                log.error("PluginRegistration update request failed because the SecSign ID username is unknown.");

                throw new ApiException("PluginRegistration request failed because the SecSign ID username is unknown.", 403);
            }

            try
            {
                PluginReg searchPluginReg = new PluginReg();
                searchPluginReg.setPinId(pinId);
                List<PluginReg> registrations = pluginRegistrationDao.findRegistrations(searchPluginReg, conn);

                // Zero matches and several matches are both rejected. This exception is caught
                // below and reported as the generic failure.
                if (registrations.size() != 1)
                    throw new ApiException("PluginRegistration update request failed"
                            + " there is not one PluginReg with PinId " + pinId,
                            403);

                PluginReg pluginReg = registrations.get(0);

                // Only the fields supplied in the request are overwritten; the others keep their
                // stored values.
                if (secSignIdId != null)
                    pluginReg.setSecSignIdId(secSignIdId);

                if (getParam("email") != null)
                    pluginReg.setEmail(getParam("email"));

                if (getParam("pluginName") != null)
                    pluginReg.setPluginName(getParam("pluginName"));

                String urlString = getParam( "url" );

                if (urlString != null)
                {
                    // The url is cut to its first 255 characters. Unlike creation, the update does
                    // not check the url's syntax.
                    if( urlString.length() > 255 )
                        urlString = urlString.substring( 0, 255 );

                    pluginReg.setUrl(urlString);
                }

                // The modification time is set to the server's current time on every update.
                pluginReg.setLastModified(new Date());

                pluginRegistrationDao.update(pluginReg, conn);


                log.info("Updated Plugin Registration for PIN account " + pin.getExtAccountName()
                        + " with SecSignID " + getParam("secSignId") + " and email " + getParam("email")
                        + " and pluginName " + getParam("pluginName") + " and URL " + urlString);


                responseData = new HashMap<>();

                responseData.put( "success", Boolean.TRUE );

            }
            catch (Exception e)
            {
                log.error(e);

                log.error("PluginRegistration update request failed because the creation of the pin account has failed.");

                throw new ApiException("PluginRegistration request failed", 403);
            }
        }
        else
        {


            // Creation needs the createPluginRegs permission, then a url, siteName, pluginName and
            // a known pluginType, checked in that order.
            if (!permissionChecker .hasPermission( "welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs", requestCtx, conn ) )
            {
                log.warn( "PluginRegistration request failed because the user "
                        + permissionChecker.getUserName()
                        + " is missing the correct data process right to register a plugin on the id server ("
                        + "welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs" + ")" );

                throw new ApiException(
                        "PluginRegistration Request Failed.",
                        403 );
            }

            String urlString = getParam( "url" );
            if( urlString == null )
            {
                log.warn( "PluginRegistration request failed because the url is null" );

                throw new ApiException(
                        "PluginRegistration request failed because the url parameter is missing.",
                        403 );
            }

            // The truncation happens before the syntax check, so it is the stored 255-character
            // prefix that gets validated.
            if( urlString.length() > 255 )
                urlString = urlString.substring( 0, 255 );

            try
            {
                // The URL object is built only to check the syntax and is then discarded.
                new URL( urlString );
            } catch( MalformedURLException e )
            {

                log.error( e );
                log.error( "Service URL is malformed: " + urlString );

                throw new ApiException( "PluginRegistration request failed because the url is malformed.",
                        403 );
            }

            String siteName = getParam( "siteName" );
            if( siteName == null )
            {
                log.warn( "PluginRegistration request failed because the siteName is null" );

                throw new ApiException(
                        "PluginRegistration request failed because the siteName parameter is missing.",
                        403 );
            }

            String pluginName = getParam( "pluginName" );
            if( pluginName == null )
            {
                log.warn( "PluginRegistration request failed because the pluginName is null" );

                throw new ApiException(
                        "PluginRegistration request failed because the pluginName parameter is missing.",
                        403 );
            }

            int pluginType;

            try
            {
                pluginType = Integer.parseInt( getParam( "pluginType" ) );

                // Accepted types are 1 to 7. The ApiException thrown here is caught by the catch
                // below, so an unknown number gets the same "missing or not valid" reply as a
                // missing or non-numeric value.
                if( (pluginType != 1 ) && (pluginType != 2) && (pluginType != 3) && (pluginType != 5) && (pluginType != 4) && (pluginType != 6) && (pluginType != 7) )
                {
                    log.warn( "PluginRegistration request failed because the pluginType has the unknown value : "
                            + pluginType );

                    throw new ApiException(
                            "PluginRegistration request failed because the pluginType parameter is not valid.",
                            403 );
                }
            } catch( Exception e )
            {
                log.warn(
                        "PluginRegistration request failed because the pluginType is null or not an integer: "
                                + getParam( "pluginType" ) );

                throw new ApiException(
                        "PluginRegistration request failed because the pluginType parameter is missing or not valid.",
                        403 );

            }

            // The client IP is recorded in the new row and also used for throttling. The timestamp
            // is taken before the checks and stored later as the site-access time.
            String remoteIp = getRemoteIp().toString();
            Date siteAccessTimestamp = new Date();

            try
            {
                // Throttling uses stored registrations from the same IP. Any one of them with a
                // last access less than five minutes ago rejects the request at once; otherwise
                // three or more between five and sixty minutes old reject it. Example: accesses
                // 10, 20 and 40 minutes ago give numberRecently = 3, so the request is refused.
                List<PluginReg> pluginRegs = pluginRegistrationDao.findByIp(remoteIp, conn);

                if(!pluginRegs.isEmpty())
                {
                    // The cutoffs are milliseconds before the current time: 5 × 60000 = 300000 and
                    // 60 × 60000 = 3600000. Because after() is strict, an access exactly on a
                    // cutoff does not count.
                    Date fiveMinutesAgo = new Date(System.currentTimeMillis() - 5 * 60_000L);
                    Date oneHourAgo = new Date(System.currentTimeMillis() - 60 * 60_000L);
                    int numberRecently = 0;

                    log.info("There are " + pluginRegs.size() + " plugin registrations for the IP " + remoteIp);

                    for (PluginReg pluginReg : pluginRegs)
                    {
                        if (pluginReg.getLastAccess().after(fiveMinutesAgo))
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                            log.error(
                                    "PluginRegistration request failed because the IP " + remoteIp
                                            + " has already tried to reg a plugin in the last 5 mins. Last Access at "
                                            + sdf.format(pluginReg.getLastAccess()) + ". This request is for URL: " + urlString
                                            + " SiteName:" + siteName + " PluginName:" + pluginName + " PluginType:"
                                            + PluginTypeNames.getName(pluginType));

                            throw new ApiException("PluginRegistration request failed",
                                    403);
                        }
                        else if (pluginReg.getLastAccess().after(oneHourAgo))
                        {
                            numberRecently++;
                        }
                    }

                    if (numberRecently >= 3)
                    {
                        log.error(
                                "PluginRegistration request failed because the IP " + remoteIp
                                        + " has already registered three plugin in the last hour. This request is for URL: "
                                        + urlString + " SiteName:" + siteName + " PluginName:" + pluginName
                                        + " PluginType:" + PluginTypeNames.getName(pluginType));
                        throw new ApiException("PluginRegistration request failed", 403);
                    }
                }
            }
            catch (Exception e)
            {
                // This catch also receives the two throttling rejections above, so every outcome
                // of the IP check, rejections and DAO errors alike, reaches the client as 503.
                log.error(e);

                log.error("PluginRegistration request failed because the IP check failed.");

                throw new ApiException("Request failed because of there were too many request from this IP.",
                        503);
            }

            Long orgId = permissionChecker.getUser().getOrgId();
            PinTanAdmin pinTanAdmin;
            // These rules shape the generated PIN: at least 14 characters, with at least 2 digits,
            // 2 lower-case and 2 upper-case letters, and no special characters.
            pinTanAdmin = PinTanAdminFactory.createAdmin( -1, orgId );
            pinTanAdmin.setMinPinLength( 14 );
            pinTanAdmin.setAllowSpecialChars(false);
            pinTanAdmin.setMinNumDigits(2);
            pinTanAdmin.setMinNumLowerCase(2);
            pinTanAdmin.setMinNumUpperCase(2);

            String pin = PinGenerator.generate( pinTanAdmin );
            String name;
            String[] userGroups;

            // Each type maps to a name used in the account name and to a single user group. The
            // default branch cannot be reached after the validation above.
            switch (pluginType)
            {
                case 1:
                    name = "ATLASSIAN";
                    userGroups = new String[]{"Atlassian Addons"};
                    break;
                case 2:
                    name = "NEXTCLOUD";
                    userGroups = new String[]{"Nextcloud Addons"};
                    break;
                case 3:
                    name = "SHIBBOLETH";
                    userGroups = new String[]{"Shibboleth Addons"};
                    break;
                case 5:
                    name = "TYPO3";
                    userGroups = new String[]{"Typo3 Addons"};
                    break;
                case 6:
                    name = "ADFS";
                    userGroups = new String[]{"ADFS Addons"};
                    break;
                case 7:
                    name = "KEYCLOAK";
                    userGroups = new String[]{"Keycloak Addons"};
                    break;
                case 4:
                    name = "CUSTOM";
                    userGroups = new String[]{"Custom Addons"};
                    break;
                default:
                    throw new ApiException(
                            "PluginRegistration request failed because plugintype is unknown.",
                            403);
            }

            // Create a new PIN account
            try
            {
                PinAccountService pinAccountService = new PinAccountService( requestCtx, getDbContext() );
                // These rules shape the account name's random part: at least 12 characters, digits
                // and upper-case letters only, with at least 2 of each.
                PinTanAdmin pinAccountUserNameAdmin = PinTanAdminFactory.createAdmin(-1, orgId);

                pinAccountUserNameAdmin.setMinPinLength( 12 );
                pinAccountUserNameAdmin.setMinNumDigits(2);
                pinAccountUserNameAdmin.setMinNumUpperCase(2);
                pinAccountUserNameAdmin.setAllowDigits(true);
                pinAccountUserNameAdmin.setAllowLowerCase(false);
                pinAccountUserNameAdmin.setAllowUpperCase(true);
                pinAccountUserNameAdmin.setAllowSpecialChars(false);

                String pinAccountName;

                // A name has the form PLUGIN_<type name>_<random part>. The loop generates names
                // until accountExists reports one as unused in this organization; it has no retry
                // limit.
                do
                {
                    String generatedPinAccountName = PinGenerator.generate( pinAccountUserNameAdmin );
                    generatedPinAccountName = "PLUGIN_" + name + "_" + generatedPinAccountName;

                    if (!pinAccountService.accountExists( conn, orgId, generatedPinAccountName ))
                    {
                        pinAccountName = generatedPinAccountName;
                        break;
                    }
                } while (true);

                /* Look up the organization short name */
                final String orgShortName;
                {
                    OrgShortNameService orgShortNameService = new OrgShortNameService( requestCtx, getDbContext() );
                    // The short name is looked up for the default organization id, while the
                    // account is created under the caller's orgId.
                    orgShortName = orgShortNameService.getShortName( conn, this.getDefaultOrgId() );
                }

                ReqCreateAccount reqCreateAccount = new ReqCreateAccount();

                reqCreateAccount.setPIN( pin );
                reqCreateAccount.setAccount( pinAccountName );
                reqCreateAccount.setOrgShortName( orgShortName );

                // The account is created on behalf of the calling user, with the generated PIN as
                // its password.
                final ResCreateAccount resCreateAccount = pinAccountService.createAccount( conn, permissionChecker.getUser(), orgId, reqCreateAccount );

                if( resCreateAccount.getStatusCode() != 0 )
                {
                    throw new ApiException(
                            "PluginRegistration request failed because the StatusCode in ResCreateAccount is "
                                    + resCreateAccount.getStatusCode() + " and StatusMsg is "
                                    + resCreateAccount.getStatusMsg(), 403 );
                }

                log.info( "Created PIN Account '" + pinAccountName + "'" );

                // The new PIN's id links the registration row to the account, and DELETE later
                // follows this link back.
                Long pinId = resCreateAccount.getPin().getId();

                /* Add the PIN account to the user group */
                UserRoleService userRoleService = new UserRoleService( requestCtx, getDbContext() );

                UpdateUserRoleRequest updateUserRoleRequest = new UpdateUserRoleRequest();
                // The new account's user id is narrowed from Long to int for the role request.
                updateUserRoleRequest.setUserId( resCreateAccount.getPin().getUserIdId().intValue() );
                updateUserRoleRequest.setRoles( userGroups );

                UpdateUserRoleResponse updateUserRoleResponse = userRoleService.updateUserRole( conn, updateUserRoleRequest );

                if( updateUserRoleResponse.getStatusCode() != 0 )
                {
                    throw new ApiException(
                            "PluginRegistration request failed because the StatusCode in ResUpdateUserRole is "
                                    + updateUserRoleResponse.getStatusCode() + " and StatusMsg is "
                                    + updateUserRoleResponse.getStatusMsg(),
                            403 );
                }

                log.info( "Added PIN Account to UserGroup '" + userGroups[0] + "'" );

                // Only the site-access time, IP, PIN, type, names and url are set here. Email, the
                // SecSignID link and the last-access time are not set at creation.
                PluginReg pluginReg = new PluginReg();
                pluginReg.setSiteAccess(siteAccessTimestamp);
                pluginReg.setRemoteIp(remoteIp);
                pluginReg.setPinId(pinId);
                pluginReg.setPluginType(Long.valueOf(pluginType));
                pluginReg.setPluginName(pluginName);
                pluginReg.setSiteName(siteName);
                pluginReg.setUrl(urlString);

                pluginRegistrationDao.save(pluginReg, conn);

                log.info(
                        "Registered Plugin for URL '" + urlString + "' and siteName '" + siteName + "' and plugin '"
                                + pluginName + "' of type " + PluginTypeNames.getName(pluginType));

                // The response is the only place the generated PIN is returned to the client.
                responseData = new HashMap<>();

                responseData.put( "accountName", pinAccountName );
                responseData.put( "password", pin );
            }
            catch( Exception e )
            {
                // Any failure from the name search through to saving the row, including the
                // status-code exceptions above, ends as this generic 403. Steps already finished
                // before the failure are not undone in this method.
                log.error( e );

                log.error( "PluginRegistration request failed because the creation of the pin account has failed." );

                throw new ApiException( "PluginRegistration request failed",
                        403 );
            }
        }
    }
}
