package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.secsignersigg.CollectionUtils;
import welroren.user.bo.IdProfile;

/**
 * Builds emails from email patterns and sends them.
 * A builder takes care of the construction of the email so returning this instead.
 */
public class EmailSender {

	/**
	 * Get new builder instance.
	 *
	 * @param patternTypeId the email pattern type id.
	 * @param orgId the organization ID.
	 *
	 * @return a new builder instance.
	 */
	public static EMailBuilder create (final int patternTypeId,
			final Long orgId) {
		// The builder constructor takes the organization ID first, the reverse of this method's
		// parameter order.
		return new EMailBuilder (orgId, patternTypeId);
	}

	/**
	 * Get new builder instance.
	 *
	 * @param patternTypeId the email pattern type id.
	 * @param defaultLanguage the language code for recipients without a language of their own, if defined.
	 * @param orgId the organization ID.
	 *
	 * @return a new builder instance.
	 */
	public static EMailBuilder createWithLanguage (final int patternTypeId,
			final String defaultLanguage,
			final Long orgId) {
		// Same as create, with the default language also set on the new builder.
		return create (patternTypeId, orgId).setDefaultLanguage (defaultLanguage);
	}

	/**
	 * Sends an email with attachments.
	 *
	 * @param toAddress the recipient address.
	 * @param emailResult the content of the email.
	 * @param secAttachments a list of attachments.
	 * @param languageCode the target language code.
	 * @param requestContext the request context.
	 *
	 * @return True if the email has been sent, false if it failed.
	 *
	 * @throws ErrorCodeException if the email pattern type is for SMS or push notifications.
	 * @throws WorkflowException if sending of the email failed.
	 */
	public static boolean sendEmail (final String toAddress,
			final EmailResult emailResult,
			final List<EmailAttachment> secAttachments,
			final int languageCode,
			final RequestContext requestContext)
			throws ErrorCodeException,
			WorkflowException {

		final Integer emailPatternTypeId = emailResult.getEmailPatternTypeId ();

		// check if this is an SMS pattern
		if (EMailPatternConverter.isSmsPattern (emailResult.getEmailPatternTypeId ())) {

			// The SMS and push checks run before the address check, so a wrong pattern type throws
			// even when the address is empty. Both cases use error code 14.
			throw new ErrorCodeException ("Can't send email to Address '" + toAddress +
					"' because the emailPatternTypeId is for SMS and not email.", 14);
		}

		// check if this is a push notification
		if (EMailPatternConverter.isPushNotificationPattern (emailResult.getEmailPatternTypeId ())) {

			throw new ErrorCodeException ("Can't send email to Address '" + toAddress +
					"' because the emailPatternTypeId is for push notification and not email.", 14);
		}

		// A null or empty address is not an error here. It is logged and reported as not sent.
		if (StringUtil.isEmpty (toAddress)) {

			Log.warning ("Cannot send an email with attachment generated from email pattern with ID '" +
					emailPatternTypeId +
					"' because email address is null or empty.");
			return false;
		}

		Log.info ("Sending an email to address '" + toAddress + "' created from email pattern with ID " + emailPatternTypeId +
				" for language '" + LanguageCodes.getCode (languageCode) + "' (" + languageCode + ") with " +
				CollectionUtils.sizeOf (secAttachments) + " attachments");

		// Sender address
		String senderEmailAddress = requestContext.getSettings ().getDefaultSenderAddress ();
		// The sender address on the result wins over the configured default. An empty string
		// counts as unset.
		if (StringUtil.isNotEmpty (emailResult.getSenderAddress ())) {
			senderEmailAddress = emailResult.getSenderAddress ();
		}

		// attachments
		EmailAttachment[] mailAttachmentArray = null;

		// A null or empty attachment list is passed on as a null array, not as an empty one.
		if (CollectionUtils.isNotEmpty (secAttachments)) {
			mailAttachmentArray = secAttachments.toArray (new EmailAttachment[0]);
		}

		// send email
		return requestContext.sendEmail (emailResult, toAddress,
				emailResult.getSubject (), emailResult.getBody (),
				senderEmailAddress, mailAttachmentArray);
	}

	/**
	 * Builds an email message. The email message is not sent. Instead the email content and mail sender address are returned.
	 *
	 * @param recipient the email recipient.
	 * @param emailPatternId ID of the email pattern type to use.
	 * @param countryCode language code
	 * @param tagValueMapping list of replacement tags and their replacement values.
	 * @param options options
	 * @param orgId organisation ID to use the mail sender address of
	 * @param requestContext request context
	 * @param conn database connection
	 *
	 * @return an object containing the formatted email message of the specified type and some meta data.
	 *
	 * @throws ErrorCodeException if email pattern could not be found
	 * @throws WorkflowException if the email group could not be loaded or the email could not be created.
	 */
	public static EmailResult buildEmail (final EmailRecipient recipient,
			final int emailPatternId,
			final String countryCode,
			final Map<String, String> tagValueMapping,
			final Set<String> options,
			final Long orgId,
			final RequestContext requestContext,
			final Connection conn)
			throws ErrorCodeException,
			WorkflowException {

		// With no group ID, subject, header or body, the group is looked up by pattern type and
		// the stored pattern content is used unchanged.
		return buildEmailFromParts (recipient, null, emailPatternId,
				countryCode, null, null,
				null, tagValueMapping, options,
				orgId, requestContext, conn);
	}

	/**
	 * Builds an email message. The email message is not sent. Instead the email content and mail sender address are returned.
	 *
	 * @param recipient the email recipient.
	 * @param groupId the email group ID to use. If null the group ID is looked up by the email pattern type.
	 * @param emailPatternId ID of the email pattern type to use.
	 * @param countryCode language code
	 * @param subject the subject passed to the template data.
	 * @param header if not empty, replaces the header of the resulting email.
	 * @param body if not empty, replaces the body of the email pattern.
	 * @param tagValueMapping list of replacement tags and their replacement values.
	 * @param options options
	 * @param orgId organisation ID to use the mail sender address of
	 * @param requestContext request context
	 * @param conn database connection
	 *
	 * @return an object containing the formatted email message of the specified type and some meta data.
	 *
	 * @throws ErrorCodeException if email pattern could not be found
	 * @throws WorkflowException if the email group could not be loaded or the email could not be created.
	 */
	public static EmailResult buildEmailFromParts (final EmailRecipient recipient,
			final Long groupId,
			final int emailPatternId,
			final String countryCode,
			final String subject,
			final String header,
			final String body,
			final Map<String, String> tagValueMapping,
			final Set<String> options,
			final Long orgId,
			final RequestContext requestContext,
			final Connection conn)
			throws ErrorCodeException,
			WorkflowException {

		Long emailGroupId = groupId;

		// Both null checks use error code 42 and run before any database access.
		if (recipient == null) {
			throw new ErrorCodeException ("Cannot get email pattern for email pattern type id '" +
					emailPatternId + "'. Email recipient is null.", 42);
		}

		if (orgId == null) {
			throw new ErrorCodeException ("Cannot get email pattern for email pattern type id '" +
					emailPatternId + "'. OrgID is null.", 42);
		}

		if (emailGroupId == null) {
			emailGroupId = EMailPatternConverter.getDefaultGroupId (emailPatternId, orgId, conn);
		}

		EMailGroup eMailGroup;
		try {
			final EMailGroupRepository eMailGroupRepository = new EMailGroupRepository (requestContext, null);
			eMailGroup = eMailGroupRepository.findById (emailGroupId, orgId, conn);
		} catch (WorkflowException | SQLException e) {
			throw new WorkflowException ("Could not load email group with ID '" + emailGroupId + "' " +
					"for pattern with type '" + emailPatternId + "': " + e.getMessage (), e);
		}

		// wrapTagKeys rewrites the caller's tag map in place. The map must be mutable and must not
		// contain null keys.
		final EMailHtmlRenderer.EMailTemplateData eMailTemplateData = new EMailHtmlRenderer.EMailTemplateData (
				subject,
				wrapTagKeys (tagValueMapping),
				buildPlaceholderValues (countryCode, orgId, eMailGroup, requestContext, conn), options);

		// If the requested language is not found, findEmailPattern falls back to English and then
		// to any language.
		final EMailPattern emailPattern = findEmailPattern (emailPatternId, emailGroupId, LanguageCodes.getId (countryCode), orgId, requestContext, conn);

		if (StringUtil.isNotEmpty (body)) {
			emailPattern.setMessage (body.getBytes (StandardCharsets.UTF_8));
		}

		// Only a pattern flagged as new format goes through the HTML renderer. Otherwise tags are
		// replaced in the stored subject and body.
		if (BooleanUtil.isTrue (emailPattern.getNewFormat ())) {
			// new format

			EmailResult emailResult;
			try {
				emailResult = EMailHtmlRenderer.buildHtml (emailPattern, eMailGroup, recipient, countryCode,
						eMailTemplateData, requestContext, conn);
			} catch (ApiException e) {
				throw new WorkflowException ("Could not create email with new format", e);
			}
			// A non-empty header argument is applied after rendering, so it replaces the header
			// the renderer produced.
			if (StringUtil.isNotEmpty (header)) {
				emailResult.setHeader (header);
			}
			return emailResult;
		} else {
			// old format
			// body replacement

			Log.info ("Replacing tags in alert text with id '" + emailPatternId + "': " +
					(tagValueMapping != null ? tagValueMapping.keySet () : null));

			// An old-format SMS pattern is rendered as plain text.
			final boolean plainText = EMailPatternConverter.isSmsPattern (emailPatternId);

			final EmailResult emailResult = buildPatternBody (emailPattern, plainText, eMailTemplateData);

			// A failure here, such as a null group, is only logged. The remaining setters in the
			// block are then skipped, and the result is returned as far as it was filled.
			try {
				emailResult.setHeader (eMailGroup.getHeader ());
				emailResult.setSenderAddress (eMailGroup.getSenderAddress ());
				emailResult.setPlainText (plainText);
			} catch (final Exception e) {
				// do not abort if this fails
				Log.exception (e);
			}
			// Applied after the group header, so a non-empty header argument always replaces it.
			if (StringUtil.isNotEmpty (header)) {
				emailResult.setHeader (header);
			}
			return emailResult;
		}
	}

	/**
	 * Returns the same map it was given, with bare keys wrapped, e.g. "NAME" becomes "%NAME%".
	 * Keys that start or end with "%" are left as they are. If both "NAME" and "%NAME%" are
	 * present, the wrapped value overwrites the existing one. Null input yields an immutable empty
	 * map.
	 */
	private static Map<String, String> wrapTagKeys (Map<String, String> tagValueMapping) {
		if (tagValueMapping == null) {
			return Collections.emptyMap ();
		}
		// wrap tag keys in percent characters
		final List<String> keys = new ArrayList<> (tagValueMapping.keySet ());

		// Iterates over a copy of the keys because the map is changed inside the loop.
		for (final String tagId : keys) {

			if (!tagId.startsWith ("%") && !tagId.endsWith ("%")) {

				final String tagValue = tagValueMapping.remove (tagId);
				tagValueMapping.put ("%" + tagId + "%", tagValue);
			}
		}
		return tagValueMapping;
	}

	/**
	 * The subject and body are both filled from the same template data. A pattern without a body
	 * gives an empty body.
	 */
	private static EmailResult buildPatternBody (final EMailPattern emailPattern, boolean plainText,
			final EMailHtmlRenderer.EMailTemplateData eMailTemplateData) {
		final String subject =
				EMailHtmlRenderer.buildPlainText (emailPattern.getSubject (), eMailTemplateData);

		final String richText =
				emailPattern.getMessage () != null ? new String (emailPattern.getMessage (), StandardCharsets.UTF_8) : "";

		final String body =
				EMailHtmlRenderer.fillTemplate (richText, eMailTemplateData, plainText, true);

		return EmailResult.create (emailPattern.getTypeId (), subject, body);
	}

	/**
	 * Gets an email pattern, falling back to the english version and then to any language.
	 *
	 * @param internalId internal ID of the email pattern type.
	 * @param emailGroupId email group ID.
	 * @param languageCode language code
	 * @param orgId organization ID whose templates to search.
	 * @param requestContext request context
	 * @param conn database connection
	 *
	 * @return object containing the data for email.
	 *
	 * @throws ErrorCodeException if pattern could not be found
	 */
	public static EMailPattern findEmailPattern (final int internalId, final Long emailGroupId, final int languageCode,
			final Long orgId, final RequestContext requestContext, final Connection conn)
			throws ErrorCodeException {
		// Any exception from a lookup is logged at debug level and treated as not found. Only the
		// final miss throws, with error code 10.
		EMailPattern emailPattern = null;
		EMailPatternRepository emailPatternService = new EMailPatternRepository (requestContext, null);

		try {
			// Read email pattern in the requested language
			emailPattern = emailPatternService.find (internalId,
					languageCode,
					emailGroupId,
					orgId,
					conn);
		} catch (final Exception e) {
			Log.debug ("Could not find an email pattern instance" +
					" with email pattern type id '" +
					internalId +
					"' and language id '" + languageCode + "': " +
					e.getMessage ());
		}
		if (emailPattern != null) {
			return emailPattern;
		}
		int languageIdEnglish = LanguageCodes.getId ("en");
		// The English lookup is skipped when the requested language already is English.
		if (languageCode != languageIdEnglish) {

			try {

				Log.debug ("Getting english language version of email pattern");
				// get english version
				emailPattern = emailPatternService.find (internalId,
						languageIdEnglish,
						emailGroupId,
						orgId,
						conn);
			} catch (final Exception e) {
				Log.debug ("Could not find an email pattern instance with email pattern type id '" +
						internalId + "' and language id '" +
						languageIdEnglish + "': " +
						e.getMessage ());
			}
		}
		if (emailPattern != null) {
			return emailPattern;
		}
		try {

			// Get any language version

			emailPattern = emailPatternService.findInAnyLanguage (internalId, orgId,
					conn);
		} catch (final Exception e) {
			Log.debug ("Could not find email pattern instance with email pattern type id '" + internalId +
					"' in any language: " + e.getMessage ());
		}
		if (emailPattern != null) {
			return emailPattern;
		}
		throw new ErrorCodeException ("No email pattern found with email pattern type id '" + internalId +
				"' and language id '" + languageCode + "' nor an english version.", 10);
	}

	/**
	 * Build the map of values for the tags in the email that are out of control
	 * by the client, e.g. the server name.
	 *
	 * @param languageCode a language code
	 * @param orgId organization ID
	 * @param eMailGroup the configured group of email to use.
	 * @param requestContext the request context
	 * @param conn database connection
	 * @return a map of tag values for the email replacement, tags wrapped in the percent character.
	 */
	private static Map<String, String> buildPlaceholderValues (final String languageCode,
			final Long orgId,
			final EMailGroup eMailGroup,
			final RequestContext requestContext,
			final Connection conn) {

		// All keys are stored already wrapped in "%", matching the form wrapTagKeys produces.
		final EMailTextProvider localeTextProvider = requestContext.getTextProvider (orgId);

		final Map<String, String> mailTagReplacements = new HashMap<> ();
		mailTagReplacements.put ("%SIGNATURE_PORTAL_SERVICE_NAME%", localeTextProvider.getSignaturePortalServiceName (languageCode, conn));
		mailTagReplacements.put ("%ID_SERVER_SERVICE_NAME%", localeTextProvider.getIdServerServiceName (languageCode, conn));
		mailTagReplacements.put ("%ID_SERVER_URL%", OrgIdParser.getIdServerUrl (orgId));
		mailTagReplacements.put ("%DASHBOARD_LOGIN_URL%", UrlBuilder.build (orgId, LoginUrlBuilder.getLoginPath ()));

		// The group logo is used only when a group is given and it has a logo. Otherwise the
		// default logo is used.
		if (eMailGroup != null && eMailGroup.getLogo () != null) {
			mailTagReplacements.put ("%ID_SERVER_SERVICE_LOGO%", localeTextProvider.getGroupLogo (eMailGroup, conn));
		} else {
			mailTagReplacements.put ("%ID_SERVER_SERVICE_LOGO%", localeTextProvider.getDefaultLogo (conn));
		}

		final EmailSupportInfo emailDataProxy =
				EMailGroupRepository.getSupportInfo (eMailGroup, languageCode, orgId, requestContext, conn);

		mailTagReplacements.put ("%ID_SERVER_SUPPORT_WEBSITE_URL%", emailDataProxy.getWebsiteUrl ());
		mailTagReplacements.put ("%ID_SERVER_SUPPORT_WEBSITE_NAME%", emailDataProxy.getWebsiteName ());
		mailTagReplacements.put ("%ID_SERVER_SUPPORT_EMAIL_ADDRESS%", emailDataProxy.getEmailAddress ());
		mailTagReplacements.put ("%ID_SERVER_SUPPORT_PHRASE%", emailDataProxy.getPhrase ());

		return mailTagReplacements;
	}

	/**
	 * Create a display name of the receiver of the email.
	 *
	 * @param emailRecipient the email recipient.
	 * @param conn database connection
	 *
	 * @return the display name
	 */
	public static String getRecipientDisplayName (final EmailRecipient emailRecipient, final Connection conn) {

		final StringBuilder receiverName = new StringBuilder ();

		try {
			// Called for its side effect of storing a loaded profile on the recipient. Its return
			// value is not used here, and a load failure is only logged. The recipient must not be
			// null.
			resolveIdProfile (emailRecipient, conn);
		} catch (WorkflowException exc) {
			Log.exception (exc);
		}

		if (emailRecipient.getFirstName () != null) {
			receiverName.append (emailRecipient.getFirstName ());
		}

		if (emailRecipient.getLastName () != null) {
			if (receiverName.length () > 0) {
				receiverName.append (" ");
			}
			receiverName.append (emailRecipient.getLastName ());
		}

		// Fallback order: "first last", then the user name, then the email address, then an empty
		// string.
		if (receiverName.length () < 1 && emailRecipient.getUserName () != null) {
			receiverName.append (emailRecipient.getUserName ());
		}
		if (receiverName.length () < 1 && emailRecipient.getEmailAddress () != null) {
			receiverName.append (emailRecipient.getEmailAddress ());
		}

		return receiverName.toString ();
	}

	/**
	 * Resolve's the recipient user's profile if not provided.
	 * The login is used to find the user.
	 *
	 * @param recipient the recipient.
	 * @param conn database connection
	 *
	 * @return the ID profile
	 *
	 * @throws WorkflowException if something goes wrong when trying to load the user.
	 */
	public static IdProfile resolveIdProfile (final EmailRecipient recipient, final Connection conn)
			throws WorkflowException {

		// Without a login, the given profile is returned as is, possibly null, with no database
		// access.
		if (recipient.getLogin () == null) {
			return recipient.getIdProfile ();

		} else if (recipient.getIdProfile () != null) {
			return recipient.getIdProfile ();
		}
		//else: get user from DB
		final IdProfile profile = new IdProfileDao (RequestContext.getInstance (), null)
				.findByLogin (recipient.getLogin (), conn);
		recipient.setIdProfile (profile);

		return profile;
	}
}
