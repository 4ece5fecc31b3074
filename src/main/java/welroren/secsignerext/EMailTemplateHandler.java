/*
 * Serves the REST resource for email templates: reading one template or a list, creating, updating
 * or resetting one, and deleting one, then rendering the result as list or detail HTML. prepare,
 * save and remove read the path parameters and hand off to loadPattern, listPatterns,
 * createPattern, updatePattern or deletePattern, which check a named permission first and store
 * their map in the inherited result field that getContent later renders. Each template becomes a
 * flat map built by toPatternMap, so the list view and the detail view read the same keys. The
 * fields defaultSenderAddress and emailGroup are filled during the request phase, by prepare and
 * by the loaders, and read afterwards by toPatternMap and buildDetailsHtml, so those phases must
 * run before rendering.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.Language;
import welroren.user.bo.SmsProvConfig;

/**
 * Handler to serve API call for email templates.
 */
public class EMailTemplateHandler extends RestResourceBase
{
    
    /**
     * getParamNames returns this array as is, so every instance of the handler shares the same
     * one.
     */
    private static final String[] paramNames = { "list" };
    
    /** The constructor that the REST loader calls. */
    public EMailTemplateHandler (HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
            ServiceFactory serviceFactory)
    {
        super(connection, params, path, orgId, serviceFactory);
    }
    
    /**
     * Returns the map of the one template that matches the group, type and language in the current
     * org. It also adds the group, its theme with the logo URL, and single-element language lists
     * so the detail view finds the same keys a list entry carries. It answers 403 without
     * permission, 400 for a missing id, 404 when nothing matches and 500 for more than one match.
     */
    private final Map<String, Object> loadPattern (Long emailGroupId, Long emailTypeId, final Long languageId, RequestContext rc,
            Connection con) throws SQLException, WorkflowException, ApiException
    {
        // The permission check comes before the id checks, so a user without the permission gets
        // 403 even when the ids are missing.
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails", rc, con))
        {
            throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of email template.", 403);
        }
        
        if(emailGroupId == null)
        {
            throw new ApiException("Email group id is null.", 400);
        }
        
        if(emailTypeId == null)
        {
            throw new ApiException("Email pattern type id is null.", 400);
        }
        
        if(languageId == null)
        {
            throw new ApiException("Could not find instance of email pattern with type id '" + emailTypeId
                    + "' for email group with ID '" + emailGroupId + "'." + " Language id is null.", 400);
        }
        
        final Long orgId = getOrgId();
        
        // The filter narrows the search to this org, group, type and language, so at most one row
        // is expected.
        final EMailPattern filter = new EMailPattern();
        filter.setOrgId(orgId);
        filter.setEMailGroupId(emailGroupId);
        filter.setTypeId(emailTypeId.intValue());
        filter.setLanguageId(languageId);
        final List<EMailPattern> ePatterns = new EMailPatternRepository(rc, getAccessContext()).findByFilter(filter, con);
        if(ePatterns.isEmpty())
        {
            throw new ApiException(
                    "Could not find instance of email pattern with type ID '" + emailTypeId
                            + "' for email group with ID '" + emailGroupId + "' for language '"
                            + LanguageCodes.getCode(languageId.intValue()) + " (" + languageId + ")'",
                    404);
        }
        
        // Two or more templates for the same org, group, type and language count as inconsistent
        // data and give 500, not a choice of one.
        if(ePatterns.size() != 1)
        {
            throw new ApiException("Found " + ePatterns.size() + " instances of email pattern with type ID '"
                    + emailTypeId + "' for email group with ID '" + emailGroupId + "' for language '"
                    + LanguageCodes.getCode(languageId.intValue()) + " (" + languageId + ")' in database.", 500);
        }
        
        final EMailPattern ePattern = ePatterns.get(0);
        final EMailTemplateData pattern = EMailPatternConverter.toTemplateData(ePattern);
        final Map<String, Object> patternMap = toPatternMap(pattern, rc, con);
        // This is kept in the field so buildDetailsHtml can later add the CSS for this group.
        emailGroup = new EMailGroupRepository(rc, getAccessContext()).findById(emailGroupId, orgId, con);
        
        patternMap.put("emailgroup", toGroupMap(emailGroup));
        // toPatternMap always puts languagecode and falls back to English when the template has no
        // language, so the theme lookup gets a code.
        final String languageCode = (String) patternMap.get("languagecode");
        final Map<String, Object> emailTheme = TemplateMapper
                .toThemeMap(EMailGroupRepository.getEMailTheme(emailGroup, languageCode, getOrgId(), rc, con));
        final String emailLogo = rc.getTextProvider(getOrgId()).getLogoUrl(emailGroup, con);
        
        emailTheme.put("emaillogo", emailLogo);
        patternMap.put("emailtheme", emailTheme);
        // These singleton lists mirror the per-type language sets that listPatterns puts into each
        // entry, e.g. ["de"] for a German template.
        patternMap.put("languagecodes",
                Collections.singletonList(languageCode));
        patternMap.put("languagenames",
                Collections.singletonList(patternMap.get("language")));
        return patternMap;
    }
    
    /**
     * Holds the group last loaded by loadPattern, listPatterns or createPattern; buildDetailsHtml
     * adds group CSS only while it is non-null.
     */
    private EMailGroup emailGroup;
    
    /**
     * Chooses the read operation from the path: no single resource lists every template of the
     * org, and a single resource without both type and group is a bad request. A type or group
     * without a language lists all languages, and with a language one template is loaded.
     */
    @Override
    protected void prepare (RequestContext rc, Connection con) throws SQLException,
        WorkflowException, ApiException
    {
        defaultSenderAddress = rc.getSettings().getDefaultSenderAddress();
        if(defaultSenderAddress != null)
        {
            // Angle brackets become spaces, so "Team <mail>" is shown as "Team  mail ".
            defaultSenderAddress = defaultSenderAddress.replaceAll("[<>]", " ");
        }
        if(isSingleResource())
        {
            Long emailTypeId = getPathParamLong("EMailPatternType");
            Long emailGroupId = getPathParamLong("EMailGroup");
            Long langId = getPathParamLong("Language");
            
            // The Language segment may hold a code instead of a number; it is used only when it
            // does not parse as a number and is then converted through LanguageCodes.
            if(langId == null && hasPathParam(new String[] { "Language" }))
            {
                final String langCode = getPathParam("Language");
                langId = (long) LanguageCodes.getId(langCode);
            }
            if(emailTypeId == null && emailGroupId == null)
            {
                throw badRequest();
            }
            else if(langId == null)
            {
                // A null language code makes listPatterns return every language for the group and
                // type.
                result = listPatterns(emailGroupId, emailTypeId, null, rc, con);
            }
            else
            {
                result = loadPattern(emailGroupId, emailTypeId, langId, rc, con);
            }
        }
        else
        {
            result = listPatterns(null, null, null, rc, con);
        }
    }

    /**
     * A single resource updates the template whose id is in the path, or resets it when the reset
     * parameter is present; a collection request creates a new template from the request
     * parameters. A single resource without an id gives 400.
     */
    @Override
    protected void save (RequestContext asContext, Connection con) throws SQLException,
        WorkflowException, ApiException
    {
        if(isSingleResource())
        {
            Long patternId = getPathParamLong(getIdParamName());
            if(patternId == null)
            {
                throw badRequest();
            }
            result = updatePattern(patternId, asContext, con);
        }
        else
        {
            result = createPattern(asContext, con);
        }
    }

    /**
     * Only a path holding exactly one parameter, the template id, may delete; any other count
     * answers method-not-allowed.
     */
    @Override
    protected void remove (RequestContext asContext, Connection con) throws SQLException,
        WorkflowException, ApiException
    {
        switch(getPathParamCount())
        {
            case 1:
                Long patternId = getPathParamLong(getIdParamName());
                if(patternId == null)
                {
                    throw badRequest();
                }
                deletePattern(patternId, asContext, con);
                break;

            default:
                throw methodNotAllowed();
        }

    }

    /**
     * Appends the EMailGroup path segment to the group handler's base URL, e.g. BASE_URL + "/7";
     * without that segment, string concatenation appends "null".
     */
    @Override
    public String getRedirectUrl (RequestContext asContext, Connection con)
    {
        String patternGroup = getPathParam("EMailGroup");
        return EMailGroupHandler.BASE_URL + "/" + patternGroup;
    }
        
    /**
     * Set in prepare and copied into every map that toPatternMap builds.
     */
    private String defaultSenderAddress;
    
    /**
     * Returns a map from template id, as a string, to template map. When only a type is given, the
     * default group for that type is used; with no group at all, every template of the org is
     * listed. Each entry also gets the language codes and names seen for its type.
     */
    final Map<String, Object> listPatterns (Long emailGroupId, Long emailTypeId, String languageCode,
            RequestContext rc, Connection con) throws SQLException, WorkflowException, ApiException
    {
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList", rc, con))
        {
            throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of email templates.", 403);
        }
        
        final Map<String, Object> patternsMap = new HashMap<String, Object>();
        
        final EMailPatternRepository emailPatternRepository = new EMailPatternRepository(rc, getAccessContext());
        
        final List<EMailPattern> eMailPatterns;
        
        final Long effectiveEMailGroupId;
        // With a type but no group, the group comes from EMailPatternConverter.getDefaultGroupId
        // for that type in this org.
        if(emailGroupId == null && emailTypeId != null)
        {
            effectiveEMailGroupId = EMailPatternConverter.getDefaultGroupId
                    (emailTypeId.intValue(), getOrgId(), con);
        }
        else
        {
            effectiveEMailGroupId = emailGroupId;
        }
        
        emailGroup = new EMailGroupRepository(rc, getAccessContext()).findById(effectiveEMailGroupId, getOrgId(), con);
        
        if(effectiveEMailGroupId == null)
        {
            eMailPatterns = emailPatternRepository.findByOrg(getOrgId(), con);
        }
        else
        {
            // Every call in this class passes null for languageCode; a non-empty code narrows the
            // search to that one language.
            if(StringUtil.isNotEmpty(languageCode))
            {
                final int langId = LanguageCodes.getId(languageCode);
                eMailPatterns = emailPatternRepository.findByLanguage(effectiveEMailGroupId, emailTypeId, langId,
                        false, getOrgId(), con);
            }
            else
            {
                eMailPatterns = emailPatternRepository.findByGroup(effectiveEMailGroupId, emailTypeId, false, getOrgId(),
                        con);
            }
        }
        if(!eMailPatterns.isEmpty())
        {
            final Map<String, Set<String>> langCodesMap = new HashMap<String, Set<String>>();
            final Map<String, Set<String>> langNamesMap = new HashMap<String, Set<String>>();
            for(EMailPattern pattern : eMailPatterns)
            {
                final EMailTemplateData patternData = EMailPatternConverter.toTemplateData(pattern);
                final Map<String, Object> patternMap = toPatternMap(patternData, rc, con);
                // Entries of the same type share one set object, so once the loop ends each entry
                // lists all languages of its type in the order found, e.g. type 3 in "en" then
                // "de" gives both entries ["en", "de"].
                final String key = String.valueOf(pattern.getTypeId());
                final Set<String> langCodes = langCodesMap.computeIfAbsent(key, (k) -> {
                    return new LinkedHashSet<String>();
                });
                langCodes.add((String) patternMap.get("languagecode"));
                final Set<String> langNames = langNamesMap.computeIfAbsent(key, (k) -> {
                    return new LinkedHashSet<String>();
                });
                langNames.add((String) patternMap.get("language"));
                patternMap.put("languagecodes", langCodes);
                patternMap.put("languagenames", langNames);
                patternsMap.put(pattern.getId().toString(), patternMap);
            }
        }
        return patternsMap;
    }
    
    /**
     * Updates one template by id after checking the permission and that the template exists (404
     * otherwise); the reset parameter turns the call into resetPattern instead. The request fields
     * are written to that id, then the new description is copied to every template of the same
     * group and type in the org. The response starts from the stored data and adds the request
     * values.
     */
    private final Map<String, Object> updatePattern (Long patternId, RequestContext rc, Connection con)
            throws ApiException, WorkflowException, SQLException
    {
        if(! permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate", rc, con))
        {
            throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to update email template.", 403);
        }
        
        final Long orgId = getOrgId();
        final EMailPatternRepository repo = new EMailPatternRepository(rc, getAccessContext());
        final EMailPattern oldPatternData = repo.findById(patternId, orgId, con);
        if(oldPatternData == null)
        {
            throw notFound("EMailPattern", (Object) patternId);
        }
        
        if(hasParam("reset"))
        {
            return resetPattern(patternId, rc, con);
        }
        
        // The stored template's multipart flag, not the request, decides whether
        // readPatternFromRequest strips HTML from the body.
        final boolean isMultipartAlternative = BooleanUtil.isTrue(oldPatternData.getMultipartAlternative());
        // The filter holds only the id, so the first update aims at exactly this template.
        final EMailPattern filterPattern = new EMailPattern();
        filterPattern.setId(patternId);
        final EMailPattern pattern = readPatternFromRequest(isMultipartAlternative);
        final long updateCount;
        try
        {
            updateCount = repo.update(pattern, filterPattern, con);
            // More than one updated row for one id is reported as 500.
            if(updateCount > 1)
            {
                throw new ApiException(
                        "Updated " + updateCount + " instance of email templates with the id '" + patternId
                                + "'.",
                        500);
            }
        }
        catch (DatabaseException ex)
        {
            throw new ApiException(ex.getMessage(), 500, ex);
        }
        final Long emailPtrnGrpId = oldPatternData.getEMailGroupId();
        final Integer emailPtrnType = oldPatternData.getTypeId();
        // This second filter matches by group, type and org, so editing the German version of a
        // type also sets the description of its English version.
        final EMailPattern oPatternDescltn = new EMailPattern();
        oPatternDescltn.setEMailGroupId(emailPtrnGrpId);
        oPatternDescltn.setTypeId(emailPtrnType);
        oPatternDescltn.setOrgId(orgId);

        // Only the description is set on this object, so this second update carries nothing but
        // the description.
        final EMailPattern nPatternDescltn = new EMailPattern();
        nPatternDescltn.setDescription(pattern.getDescription());
        try
        {
            final long updateCount2 = repo.update(nPatternDescltn, oPatternDescltn, con);
            Log.info("Updated description of " + updateCount2 + " email pattern of type '"
                   + emailPtrnType + "' in email pattern group with ID '" + emailPtrnGrpId
                   + "' in org with ID '" + orgId + "'.");
        }
        catch(DatabaseException ex)
        {
            throw new ApiException(ex.getMessage(), 500, ex);
        }
        // The map is built from the stored data and then passed with the new values to
        // putPatternValues.
        final Map<String, Object> patternMap = toPatternMap(EMailPatternConverter.toTemplateData(oldPatternData), rc, con);
        putPatternValues(patternMap, pattern);
        return patternMap;
    }
    
    /**
     * Replaces subject, message, description and multipart flag of a stored template with the
     * default for its type, language, group and org, and stamps the update date and current user.
     * It answers 404 when the template is gone, 422 when no default exists for its language, and
     * an internal error when the template lacks a type or language.
     */
    private final Map<String, Object> resetPattern (Long patternId, RequestContext rc, Connection con)
            throws ApiException, WorkflowException, SQLException
    {
        final EMailPatternRepository repo = new EMailPatternRepository(rc, getAccessContext());
        final EMailPattern oldPatternData = repo.findById(patternId, getOrgId(), con);
        if(oldPatternData == null)
        {
            throw notFound("EMailPattern", (Object) patternId);
        }
        else
        {
            final Date updateDate = new Date();
            final Long userId = getCurrentUser();
            if(oldPatternData.getTypeId() != null && oldPatternData.getLanguageId() != null)
            {
                final int langId = oldPatternData.getLanguageId().intValue();
                List<EMailPattern> newTemplateData = EMailPatternConverter.loadDefaultPatterns(
                        oldPatternData.getTypeId(), langId, oldPatternData.getEMailGroupId(), oldPatternData.getOrgId(), con);
                
                if(newTemplateData.isEmpty())
                {
                    throw new ApiException("Did not find an email pattern for language '" + 
                    LanguageCodes.getCode(langId) + "'.", 422);
                }
                
                Log.info("Reset email pattern '" + oldPatternData + "' and update with "
                        + "values loaded from server jar.");
                final EMailPattern pattern = new EMailPattern();
                pattern.setId(oldPatternData.getId());
                // When several defaults come back, only the first is used.
                final EMailPattern nTemplate = newTemplateData.get(0);
                
                final EMailPattern newPatternData = new EMailPattern();
                newPatternData.setSubject(nTemplate.getSubject());
                newPatternData.setMessage(nTemplate.getMessage());
                newPatternData.setDescription(nTemplate.getDescription());
                newPatternData.setMultipartAlternative(nTemplate.getMultipartAlternative());
                newPatternData.setUpdateDate(updateDate);
                newPatternData.setUpdateUserId(userId);
                
                final long updateCount;
                try
                {
                    updateCount = repo.update(newPatternData, pattern, con);
                    // An update must touch exactly one row; zero or several rows are an internal
                    // error.
                    if(updateCount != 1)
                    {
                        throw internalError(
                                "Updated " + updateCount + " email pattern in database. Must be exactly 1.");
                    }
                }
                catch(DatabaseException | SQLException | WorkflowException ex)
                {
                    throw serverError("Could not update email pattern in database", ex);
                }
                return toResultMap(oldPatternData, newPatternData);
            }
            else
            {
                throw internalError("Email pattern with ID '" + oldPatternData + "' does not have an email pattern type or a language.");
            }
        }
    }
    
    /**
     * Creates a template from the request parameters and returns its map. The body is always
     * converted to plain text because true is passed, the group and type are required (400
     * otherwise), and the group must exist in this org (404 otherwise).
     */
    private final Map<String, Object> createPattern (RequestContext rc, Connection con)
            throws ApiException, WorkflowException, SQLException
    {
        if(! permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate", rc, con))
        {
            throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to create email template.", 403);
        }
        
        final EMailPattern requestPattern = readPatternFromRequest(true);
        
        if(requestPattern.getEMailGroupId() == null)
        {
            throw new ApiException(
                    "Cannot create a new email template. The email group id is null.", 400);
        }
        
        if(requestPattern.getTypeId() == null)
        {
            throw new ApiException(
                    "Cannot create a new email template. The email pattern type id is null.", 400);
        }
        
        // This is set only after reading, so the plain-text conversion above has already run even
        // though the stored flag is false.
        requestPattern.setMultipartAlternative(Boolean.FALSE);
        emailGroup = new EMailGroupRepository(rc, getAccessContext()).findById(requestPattern.getEMailGroupId(), getOrgId(), con);

        if(emailGroup == null)
        {
            throw new ApiException(
                    "Cannot create a new email template. The email group was not found.", 404);
        }
        
        // The new template takes the org of its group rather than any org sent in the request.
        requestPattern.setOrgId(emailGroup.getOrgId());
        
        final EMailPatternRepository repo = new EMailPatternRepository(rc, getAccessContext());
        try
        {
            repo.insert(requestPattern, con);
        }
        catch(DatabaseException ex)
        {
            throw serverError("Could not create a new email template", ex);
        }
        
        return toPatternMap(EMailPatternConverter.toTemplateData(requestPattern), rc, con);
    }
    
    /**
     * Deletes one template by id, but refuses with 403 when it is the only template of its type in
     * its group. For example, with type 3 in group 5 existing in "en" and "de", one can be deleted
     * and the other then stays protected.
     */
    private final Map<String, Object> deletePattern (Long patternId, RequestContext rc, Connection con)
            throws ApiException, WorkflowException, SQLException
    {
        if(! permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate", rc, con))
        {
            throw new ApiException("User '" + permissionChecker.getUserName() + "' is not allowed to delete email template.", 403);
        }
        
        final EMailPatternRepository repo = new EMailPatternRepository(rc, getAccessContext());
        
        final EMailPattern patternToDelete = repo.findById(patternId, getOrgId(), con);
        
        if(patternToDelete == null)
        {
            throw notFound("EMailPattern", (Object) patternId);
        }
        
        // The count uses type and group only, so all language versions of that combination are
        // counted.
        final EMailPattern combinationFilter = new EMailPattern();
        combinationFilter.setTypeId(patternToDelete.getTypeId());
        combinationFilter.setEMailGroupId(patternToDelete.getEMailGroupId());
        final long patternCount = repo.count(combinationFilter, con);
        if(patternCount == 0)
        {
            throw notFound("EMailPattern", (Object) patternId);
        }
        else if(patternCount == 1)
        {
            throw new ApiException("Cannot delete email template with ID '" + patternId
                    + "'. It is the only version of this email template in th email group with ID '"
                    + patternToDelete.getEMailGroupId() + "'.", 403);
        }

        final EMailPattern idFilter = new EMailPattern();
        idFilter.setId(patternId);
        final long patternIdCount = repo.delete(idFilter, con);
        // More than one deleted row gives 500 and none gives 404, as in the find step.
        if(patternIdCount > 1)
        {
            throw new ApiException("Could not delete email template. Found " + patternIdCount
                    + " instances with ID '" + patternId + "' in database. Must be exactly 1.", 500);
        }
        else if(patternIdCount == 0)
        {
            throw notFound("EMailPattern", (Object) patternId);
        }
        
        return toResultMap(patternToDelete);
    }
    
    /**
     * Builds the map that the list and detail views read from one template. It adds subject, type,
     * id, both default senders, a channel marker with a localized label, the language id, code and
     * display name, and the message text. It starts from TemplateMapper.toTemplateMap.
     */
    final Map<String, Object> toPatternMap (EMailTemplateData pattern, RequestContext rc, Connection con)
            throws SQLException, WorkflowException
    {
        final Map<String, Object> patternMap = TemplateMapper.toTemplateMap(pattern);
        patternMap.put("subject", pattern.getSubject());
        patternMap.put("type", pattern.getTypeId());
        patternMap.put("emailtemplateid", pattern.getId());
        patternMap.put("defaultsenderaddress", defaultSenderAddress);
        
        // Stays empty when the lookup fails; any exception, including the NullPointerException
        // from a null config, is logged and the map is still built.
        String defaultSenderSms = "";
        try
        {
            final SmsProvConfig config = new SmsProvConfigRepository(rc, getAccessContext()).findByOrg(pattern.getOrgId(), con);
            if(config.getSenderNameOrNmbr() != null)
            {
                defaultSenderSms = config.getSenderNameOrNmbr();
            }
        }
        catch(Exception e)
        {
            Log.printStackTrace(e);
            Log.error("Can't get SMS Provider Config to read default sender: " + e.getMessage());
        }
        patternMap.put("defaultsendersms", defaultSenderSms);
        
        // The channel is sms or push when the converter says so, and email in every other case;
        // the localized label matches the chosen channel.
        if(EMailPatternConverter.isSmsPattern(pattern.getTypeId()))
        {
            patternMap.put("smsemail-localized", localize("71000028"));
            patternMap.put("smsemail", "sms");
        }
        else if(EMailPatternConverter.isPushNotificationPattern(pattern.getTypeId()))
        {
            patternMap.put("smsemail-localized", localize("70004760"));
            patternMap.put("smsemail", "push");
        }
        else
        {
            patternMap.put("smsemail-localized", localize("71000026"));
            patternMap.put("smsemail", "email");
        }
        
        Long languageId = pattern.getLanguageId();
        // A template without a language is reported as English, so languageid and languagecode are
        // never null here.
        if(languageId == null)
        {
            languageId = (long) LanguageCodes.getId("en");
        }
        patternMap.put("languageid", languageId);
        patternMap.put("languagecode", LanguageCodes.getCode(languageId.intValue()));
        if(pattern.getMessage() != null)
        {
            // The stored bytes are decoded as UTF-8, matching how readPatternFromRequest encodes
            // them; with a null message no message value is put here.
            patternMap.put("message", new String(pattern.getMessage(), StandardCharsets.UTF_8));
        }
        
        final Language language = new LanguageCodes(rc, getAccessContext()).getLanguage(languageId.intValue(), con);
        if(language != null)
        {
            // The display name is German only when the request language is "de", and English for
            // every other request language.
            if(getLanguageCode().equals("de"))
            {
                patternMap.put("language", language.getGermanName());
            }
            else
            {
                patternMap.put("language", language.getEnglishName());
            }
        }
        else
        {
            // An id with no language entry is shown as e.g. "unknown (99)".
            patternMap.put("language", "unknown (" + languageId + ")");
        }
        return patternMap;
    }

    @Override
    protected Set<Integer> getAllowedTypes ()
    {
        return allowedTypes;
    }
    
    @Override
    protected String[] getParamNames ()
    {
        return paramNames;
    }
    
    /**
     * A single resource renders the detail page; anything else renders the list reduced to one
     * template per type.
     */
    @Override
    public StringBuilder getContent ()
    {
        if(isSingleResource())
        {
            return buildDetailsHtml();
        }

        //create list collection
        return buildDefaultListHtml();
    }
    
    private final StringBuilder buildDefaultListHtml ()
    {
        // Every template held in result is passed to the list builder, with includeAll set to
        // true.
        return buildListHtml(result.values(), true);
    }
    
    /**
     * Reduces the list to one pattern per type. A pattern in the request language replaces the
     * entry for its type, an English one replaces any entry not in the request language, and any
     * other language only fills a type that has no entry yet.
     */
    final StringBuilder buildListHtml (Collection<?> patterns, boolean includeAll)
    {
        final String currentLanguageCode = getLanguageCode();
        
        final Map<String, Object> patternMap = new HashMap<>();
        for(Object p : patterns)
        {
            final Map<String, Object> currentPattern = (Map<String, Object>) p;
            
            // The type id is the grouping key; a missing value becomes the string "null", so all
            // such templates share one slot.
            final String category = String.valueOf(currentPattern.get("emailpttrntypeid"));
            
            final String patternLanguageCode = (String) currentPattern.get("languagecode");
            
            // For request language "de" and type 3 found in the order "fr", "en", "de": "fr" fills
            // the empty slot, "en" replaces it, and "de" replaces that. In the order "fr", "de",
            // "en", the final "en" does not replace "de".
            if(currentLanguageCode.equalsIgnoreCase(patternLanguageCode))
            {
                patternMap.put(category, currentPattern);
            }
            else if("en".equalsIgnoreCase(patternLanguageCode) && !(patternMap.get(category) instanceof Map
                    && currentLanguageCode.equalsIgnoreCase((String) ((Map<?, ?>) patternMap.get(category)).get("languagecode"))))
            {
                patternMap.put(category, currentPattern);
            }
            else if(!patternMap.containsKey(category))
            {
                patternMap.put(category, currentPattern);
            }
        }
        
        return buildList(patternMap, "emailtemplate", includeAll);
    }
    
    /**
     * Read an EMailPattern from the request parameters.
     */
    private final EMailPattern readPatternFromRequest (boolean isMultiPart) throws ApiException
    {
        final EMailPattern pattern = new EMailPattern();
        
        // Absent parameters leave fields null, which createPattern checks and rejects for group
        // and type.
        final Integer emailPatternTypeId = getIntParam(new String[] { "emailpttrntypeid" });
        if(emailPatternTypeId != null)
        {
            pattern.setTypeId(emailPatternTypeId);
        }
        
        final Long emailGroupId = getLongParam(new String[] { "emailgroupid" });
        if(emailGroupId != null)
        {
            pattern.setEMailGroupId(emailGroupId);
        }
        
        String languageIdString = getParam(new String[] { "languageid" });
        final String languageCode = getParam(new String[] { "languagecode" });
        // Giving both parameters is rejected with 400 before either is parsed.
        if(languageIdString != null && languageCode != null)
        {
            throw new ApiException(
                    "Both values languageid and languagecode cannot be set at the same time.", 400);
        }
        // "languageid" accepts either a language code or a number. A value that is neither is
        // rejected with 400.
        if(languageIdString != null)
        {
            final int lid = LanguageCodes.getId(languageIdString);
            if(lid > 0)
            {
                pattern.setLanguageId((long) lid);
            }
            else
            {
                try
                {
                    // Long.decode also reads hex with "0x" and octal with a leading zero, so "010"
                    // becomes 8.
                    pattern.setLanguageId(Long.decode(languageIdString));
                }
                catch(NumberFormatException ex)
                {
                    throw new ApiException(
                            "Could not get language id from value '" + languageIdString + "'.", 400);
                }
            }
        }
        else if(languageCode != null)
        {
            final int lid = LanguageCodes.getId(languageCode);
            // A language code with no known id, where getId returns 0, is rejected with 400.
            if(lid == 0)
            {
                throw new ApiException(
                        "Could not get language id from language code '" + languageCode + "'.", 400);
            }
            pattern.setLanguageId((long) lid);
        }
        
        String description = getParam(new String[] { "description" });
        // A missing description becomes an empty string, so an update without one carries an empty
        // description into updatePattern's copy to the other languages.
        if(description == null)
        {
            description = "";
        }
        pattern.setDescription(description);
        pattern.setModified(Boolean.TRUE);
        final String subject = getParam(new String[] { "subject" });
        pattern.setSubject(subject);
        
        String body = StringUtil.firstNonEmpty(getParam(new String[] { "body" }), "");
        boolean oldFormat = false;
        // Boolean.parseBoolean returns true only for "true", ignoring case; any other value keeps
        // the body conversion on.
        if(hasParam("oldformat"))
        {
            oldFormat = Boolean.parseBoolean(getParam(new String[] { "oldformat" }));
        }
        
        // The body keeps its HTML only when the template is not multipart and oldformat is true.
        // For example, "<p>Hi</p><div><b>x</b></div>" becomes "Hi\nx\n" before line breaking and
        // is then trimmed.
        if(isMultiPart || !oldFormat)
        {
            // Convert HTML to plain text.
            body = StringUtil.breakLines(body
                    .replaceAll("(<div>|<p>)", "")
                    .replaceAll("(</div>|</p>)", "\n").replaceAll("<[^>]*>", ""), 2);
            body = body.trim();
        }
        
        // Stored as UTF-8 bytes, which toPatternMap decodes with the same charset.
        pattern.setMessage(body.getBytes(StandardCharsets.UTF_8));
        return pattern;
    }
    
    /**
     * Builds the detail page from the editor script, the group and template CSS when a group was
     * loaded, and the details HTML with placeholders filled from one template. A RuntimeException
     * while building the CSS is logged and the page is built without it.
     */
    private final StringBuilder buildDetailsHtml ()
    {
        final StringBuilder sb = loadResource("pattern/js/pattern_summernote.js");
        
        if(emailGroup != null)
        {
            try
            {
                sb.append("<style>")
                    .append(RequestContext.getInstance().getService(EmailCssService.class).getEmailGroupCss(emailGroup))
                    .append(loadResource("css/secsignid_email_pattern.css"))
                    .append("</style>");
            }
            catch(RuntimeException e)
            {
                Log.exception(e,
                        "Cannot add email group sepcific CSS code.");
            }
        }
        
        sb.append(loadResource("pattern/pattern_emailtemplate_details.html"));
        Map<String, Object> docPattern = null;
        
        // A result without a type key is a list keyed by id, as listPatterns returns, rather than
        // a single template map.
        if(result.get("emailpttrntypeid") == null)
        {
            // Prefer the English version, otherwise use the first one.
            for(Object doc : result.values())
            {
                final Map<String, Object> currentPattern = (Map<String, Object>) doc;
                if(docPattern == null)
                {
                    docPattern = currentPattern;
                }
                if(currentPattern.get("languagecode").equals("en"))
                {
                    docPattern = currentPattern;
                    break;
                }
            }
        }
        else
        {
            docPattern = result;
        }

        // The placeholders in the combined text are filled from the values that prepareDetails
        // derives from the chosen template.
        StringUtil.replacePlaceholders(sb, prepareDetails(docPattern), false);
        
        return sb;
    }
}
