/*
 * Sends the notification emails of one workflow configuration: signing requests, reminders,
 * delegations, edit notices, status, closure, deletion, approval and placeholder mails, and writes
 * an email history row for most of them. Public methods either mail directly on the caller's
 * connection or return Callable tasks that take their own pooled connection and commit or roll
 * back as a whole. Every path resolves recipients to an address and profile through per-instance
 * caches of SecSign IDs, user IDs, profiles, steps and documents, fills a placeholder map and
 * hands it to sendEmail with a numeric template id. Per-kind sets of lower-cased addresses, shared
 * by all calls on one instance, stop an address from getting the same kind of mail twice, so the
 * lifetime of an instance bounds that deduplication.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.CollectionUtils;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflEmailHistory;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * Mail all addresses for a portfolio in a workflow, either by portfolio state or by user. This
 * class does not itself handle the creation of threads; this is meant to be handled outside
 * of this class.
 */
public class WorkflowMailer {

	// FIELDS =========================================================================================================

	/**
	 * The complete workflow configuration.
	 */
	private final WorkflowConf workflowConfig;

	/**
	 * SecSign IDs cached by user ID. Always use
	 * {@link #getSecSignId(Long, RequestContext, Connection)} to access this collection.
	 */
	private Map<Long, SecSignID> secSignIdsById;

	/**
	 * SecSign IDs cached by lower-case name. Always use
	 * {@link #findSecSignIdByName(String, RequestContext, Connection)} to access this collection.
	 */
	private Map<String, SecSignID> secSignIdsByName;

	/**
	 * User IDs by IDs.
	 */
	private Map<Long, UserId> userIdsById;
	
	/**
	 * User IDs whose lookup failed.
	 */
	private Set<Long> failedUserIds;
	
	/**
	 * User profiles by SecSign user ID. Always use {@link #getUserProfile(String, RequestContext, Connection)}
	 * to access this collection.
	 */
	private Map<String, IdProfile> profilesByName;

	/**
	 * Workflow references.
	 */
	private Map<Long, Workflow> workflowsById;

	/**
	 * Maps workflow contexts by contexts IDs to avoid excessive open database connections.
	 */
	private Map<Long, WorkflowContext> workflowContextsById;

	/**
	 * Workflow document references, grouped by portfolio ID.
	 */
	private Map<Long, List<WorkflDocument>> documentsByPortfolioId;

	/**
	 * Cached document records grouped by portfolio, step, visibility and signability.
	 */
	private Map<String, List<? extends WorkflDocument>> documentNamesCache;

	/**
	 * Workflow steps of loaded portfolios by step IDs, linked to their neighbour steps and signers.
	 */
	private Map<Long, WorkflPfStep> stepsByStepId;

	/**
	 * Workflow steps by IDs.
	 */
	private Map<Long, WorkflPfStep> stepsById;

	/**
	 * Keeps track of addresses of workflow starters and managers that were already informed.
	 */
	private HashSet<String> starterInformedEmails;

	/**
	 * Keeps track of addresses that have been informed about signing reminders or edited workflows.
	 */
	private HashSet<String> reminderSentEmails;

	/**
	 * Keeps track of addresses that should be or have been informed about next signature requested.
	 */
	private HashSet<String> signerInformedEmails;

	private HashSet<String> delegationInformedEmails;

	/**
	 * Keeps track of addresses that already have been informed to be delegated.
	 */
	private HashSet<String> delegatedInformedEmails;

	/**
	 * Keeps track of external addresses that already have been informed about a delegation.
	 */
	private HashSet<String> delegationNotifiedEmails;

	/**
	 * Keeps track of addresses that have already been informed about a finished workflow.
	 */
	private HashSet<String> finishedInformedEmails;

	/**
	 * Keeps track of addresses of external users that have been informed about a finished workflow.
	 */
	private HashSet<String> externalFinishedEmails;

	/**
	 * Organisation id taken from the workflow configuration in the constructor. It is the owner
	 * passed to the email builder, the organisation for dashboard, login, download and editor
	 * URLs, the scope for LDAP connector and workflow context lookups, and the key for action
	 * texts.
	 */
	private Long configId;

	/**
	 * Request context captured on the thread that built this mailer. sendEmail uses it for the
	 * config id and note address lookups instead of the context handed in by the caller, so tasks
	 * running on other threads still query through this context there.
	 */
	private RequestContext serverContext;
	
	/**
	 * May be null. Then the external search cache is created locally, and the Azure profile lookup
	 * in getUserProfile never runs because null is not an instance of AzureServiceFactory.
	 */
	private ServiceFactory serviceFactory;

	/**
	 * Cache used for external user searches.
	 */
	private ContextCache signatureCache;

	// CONSTRUCTOR(S) ==================================================================================================

	/**
	 * Creates a mailer for the given workflow configuration.
	 * 
	 * @param workflowConfig
	 * @param serviceFactory
	 */
	public WorkflowMailer(WorkflowConf workflowConfig, ServiceFactory serviceFactory) {
		// Every cache and dedup set starts empty and lives as long as this instance; no shown
		// method clears them. Profiles, steps, documents and informed addresses loaded by one call
		// are therefore reused by every later call and every task built by the same mailer.
		this.workflowConfig = workflowConfig;
		this.secSignIdsById = new HashMap<Long, SecSignID>();
		this.secSignIdsByName = new HashMap<String, SecSignID>();
		this.profilesByName = new HashMap<String, IdProfile>();
		this.userIdsById = new HashMap<Long, UserId>();
		this.failedUserIds = new HashSet<>();
		this.workflowsById = new HashMap<Long, Workflow>();
		this.workflowContextsById = new HashMap<Long, WorkflowContext>();
		this.documentsByPortfolioId = new HashMap<Long, List<WorkflDocument>>();
		this.documentNamesCache = new HashMap<>();
		this.stepsByStepId = new HashMap<Long, WorkflPfStep>();
		this.stepsById = new HashMap<Long, WorkflPfStep>();
		this.starterInformedEmails = new HashSet<String>();
		this.reminderSentEmails = new HashSet<String>();
		this.signerInformedEmails = new HashSet<String>();
		this.delegationInformedEmails = new HashSet<String>();
		this.delegatedInformedEmails = new HashSet<String>();
		this.delegationNotifiedEmails = new HashSet<String>();
		this.finishedInformedEmails = new HashSet<String>();
		this.externalFinishedEmails = new HashSet<String>();
		this.serviceFactory = serviceFactory;
		// The external user search cache comes from the service factory when one is given;
		// otherwise a cache private to this instance is created so group searches still have one
		// to work with.
		if( this.serviceFactory != null ) {
			this.signatureCache = this.serviceFactory.getContextCache();
		}
		else {
			this.signatureCache = new ContextCache<>();
		}
		// The organisation id, not a separate configuration id, becomes the mailer's config id and
		// is used as such in every later lookup and URL.
		this.configId = workflowConfig.getOrgId();
		// Taken once here, so callables built by this mailer keep using this context inside
		// sendEmail even though each task fetches RequestContext.current() for all its other work.
		this.serverContext = RequestContext.current();
	}

	// METHODS =========================================================================================================

	private final boolean checkAttachmentSize(WorkflPortfolio portfolio, RequestContext serverContext,
		Connection connection) throws WorkflowException, SQLException {
		// An unset limit becomes -1. Any limit of zero or below disables the check, since ret
		// requires max greater than zero, so the method then always returns false and only logs.
		int max = (workflowConfig.getMaxAttachmentSizeMb() != null) ? workflowConfig.getMaxAttachmentSizeMb() : -1;
		// The byte total is divided by 1024*1024 as a float, giving binary megabytes with
		// fractions. Example: 15,728,640 bytes gives 15.0.
		final float portfolioSize = portfolioSizeBytes(
			portfolio, serverContext, connection) / (1024 * 1024f);
		// With a limit of 10 and a size of 15.0 the result is true and the status and closure
		// tasks leave out their signer and closure attachments; 9.5 would return false.
		boolean ret = (max > 0) && portfolioSize > max;
		if (ret) {
			Log.warn("The max email attachment size of " + max + "MB is exceeded by portfolio with size of "
					+ portfolioSize + " and with ID '" + portfolio.getId() + "'.");
		} else {
			Log.info("The max email attachment size of " + max + "MB does not exceed the portfolio with size of "
					+ portfolioSize + " and with ID '" + portfolio.getId() + "'.");
		}
		return ret;
	}

	private static long portfolioSizeBytes(WorkflPortfolio portfolio, RequestContext serverContext,
		Connection connection) throws WorkflowException, SQLException {
		// Sums the sizes of every document of the portfolio found with an empty filter list, via
		// DocumentDao.getTotalSize. This runs a fresh query on each call and does not read or fill
		// documentsByPortfolioId.
		return DocumentDao.getTotalSize(
			(new DocumentDao(serverContext, null)).findDocuments(portfolio.getId(), Collections.emptyList(), connection));
	}

	/**
	 * Inform a signer. Nothing is done if the {@link WflPfStepSigner#getInformSignerAtEnd()} option is
	 * set to {@code false}.
	 *
	 * @param signer Signer to inform.
	 * @param portfolio Related to the signer.
	 * @param requestContext Server context.
	 * @param connection Live connection.
	 *
	 * @throws WorkflowException
	 * @throws ApiException
	 * @throws SQLException
	 */
	public void informSigner(WflPfStepSigner signer, WorkflPortfolio portfolio,
		RequestContext requestContext, Connection connection)
		throws WorkflowException, ApiException, SQLException {
		// The signer's own informSignerAtEnd option decides; when BooleanUtil.isFalse holds, only
		// a log line is written and no mail or history is produced.
		if (BooleanUtil.isFalse(signer.getInformSignerAtEnd())) {
			Log.info("Do not inform signer " + signer
				+ " about signing. Workflow step signer option informSignerAtEnd is set and false.");
		} else {
			// Wraps signer and portfolio in a SignerMailTarget task so sendSignerMail can choose
			// the mail kind from the task's delegation, reminder and edit flags.
			sendSignerMail(new SignerMailTarget(signer, portfolio), requestContext, connection);
		}
	}

	/**
	 * Send signer mail. Used internally.
	 *
	 * @param task
	 * @param requestContext
	 * @param connection
	 *
	 * @throws WorkflowException
	 * @throws ApiException
	 * @throws SQLException
	 */
	private final void sendSignerMail(SignerInformTask task,
		RequestContext requestContext, Connection connection)
		throws WorkflowException, ApiException, SQLException {

		// Signer and portfolio are read from the task once; every branch below uses these two
		// together with the task's kind flags.
		WflPfStepSigner signer = task.getSigner();
		WorkflPortfolio portfolio = task.getPortfolio();

		Log.info("About to inform signer " + signer + " via mail");

		// SignerMailPolicy classifies the signer type. After the placeholder check, external
		// signers, single users known by SecSign name or user id, and internal or directory groups
		// each take their own branch below.
		SignerMailPolicy userTypes = new SignerMailPolicy(signer.getSignerType());
		if (userTypes.isPlaceholder()) {
			// the target is not known yet
			return;
		}

		// SecSign IDs keyed by their name, filled by the user-id and group-member branches. They
		// are mailed together at the end so their profiles can be loaded in one getUserProfiles
		// call with the override address applied.
		Map<String, SecSignID> secSignIds = new HashMap<>();

		// Within each branch the task kind is tested in the fixed order delegation, reminder,
		// edit, and otherwise the signing request, so a task carrying more than one flag takes the
		// first match.
		if( userTypes.isExternalSigner() ) {
			// an external user! -> retrieve the external email address and send the email...
			if( task.isDelegation() ) {
				sendExternalDelegationMail(signer, portfolio, task.getDelegationInfo(), requestContext, connection);
			} else if( task.isReminder() ) {
				sendExternalReminderMail(signer, portfolio, requestContext, connection);
			} 
			else if( task.isEdit() ) {
				// External edit mails use an EmailAddressSignerExtension, which makes
				// sendEditedWorkflowMail pick template 41. The signer name is the external email
				// and the address the signer's email, and no profile is passed.
				SignerExtension signerInfo = new EmailAddressSignerExtension();
				signerInfo.setSignerName(signer.getExternalEmail());
				signerInfo.setEmailAddress(signer.getEmail() );
				sendEditedWorkflowMail( signerInfo, null, portfolio, signer, requestContext, connection );
			}
			else {			
				sendExternalSigningMail( signer, portfolio, requestContext, connection );
			}
		}
		else if( !userTypes.isGroupSigner() && !userTypes.isDirectoryGroupSigner() ) {
			// A signer with a stored SecSign name is mailed directly here. A signer known only by
			// user id is resolved to its SecSign ID and added to the batch mailed at the end.
			if( signer.getSecSignIdName() != null ) {
				IdProfile profile = getUserProfile(signer.getSecSignIdName(), requestContext, connection);
				// An override address wins over the profile: it is written into the loaded
				// profile, or wrapped in an ExternalUserProfile when no profile exists, so every
				// mail kind below goes to the override.
				String signerMailAdress = signer.getOverrideEmailAddress();
				if( !StringUtil.isEmpty(signerMailAdress) ) {
					if( profile == null ) {
						profile = new ExternalUserProfile(signerMailAdress);
					} else {
						profile.setEmailAddress(signerMailAdress);
					}
				}
				if( task.isDelegation() ) {
					sendDelegationMail(signer.getSecSignIdName(), signer, profile, portfolio,
						task.getDelegationInfo(), requestContext, connection);
				} else if( task.isReminder() ) {
					sendSigningReminder(signer.getSecSignIdName(), signer, profile, portfolio,
						requestContext, connection);
				} else if( task.isEdit() ) {
					SignerExtension signerInfo = new DefaultSignerExtension();
					signerInfo.setSignerName(signer.getSecSignIdName());
					signerInfo.setEmailAddress(resolveEmailAddress(signer.getSecSignIdName(), profile));
					sendEditedWorkflowMail( signerInfo, profile, portfolio, signer, requestContext, connection );
				} else {
					sendSignedInformMail(signer.getSecSignIdName(), signer, profile, portfolio,
						requestContext, connection);
				}
			} else if( signer.getUserIdId() != null ) {
				// A user id with no SecSign ID adds nothing to the batch, so that signer gets no
				// mail and no log line.
				SecSignID secSignId = getSecSignId(signer.getUserIdId(), requestContext, connection);
				if( secSignId != null ) {
					secSignIds.put(secSignId.getName(), secSignId);
				}
			}
		}
		else {
			// an email is present in the signer information, use this explicitly
			String signerMailAdress = signer.getOverrideEmailAddress();
			// An override address on a group or directory group signer sends one mail to that
			// address alone and returns, so the group members are not looked up at all.
			if( !StringUtil.isEmpty(signerMailAdress) ) {
				ExternalUserProfile userProfile = new ExternalUserProfile(signerMailAdress);
				SignerExtension signerInfo = null;
				if( userTypes.isGroupSigner() ) {
					signerInfo = new DefaultSignerExtension();
				} else {
					signerInfo = new DefaultSignerExtension();
				}
				signerInfo.setSignerName(signer.getOverrideEmailAddress());
				signerInfo.setEmailAddress(resolveEmailAddress(signer.getOverrideEmailAddress(), userProfile));
				sendSignerMailToAddress(task, signer.getOverrideEmailAddress(), signerInfo, userProfile, requestContext, connection);
				return;
			}
			// For an internal user group each member with a SecSign ID joins the batch; members
			// without one are only logged. A null member array leaves the batch empty.
			if (signer.getUserGroupId() != null) {
				// group members
				UserGroupDao userGroupDao = new UserGroupDao(requestContext, null);
				Long[] userIds = userGroupDao.findUserIdsByGroup(signer.getUserGroupId(), connection);
				if (userIds != null) {
					for (Long userId : userIds) {
						SecSignID secSignId = getSecSignId(userId, requestContext, connection);
						if (secSignId == null) {
							Log.info("Did not find a secsign id for useridid " + userId);	
						} else {
							secSignIds.put(secSignId.getName(), secSignId);
						}
					}
				}

			} else if (signer.getExtUserGroup() != null && signer.getGenericUserGroupId() == null) {
				Log.warn("Not yet implemented: WorkflStepSigner::getExtUserGroup is set, "
					+ "but WorkflStepSigner::getGenericUserGroupId isn't");
	
			} else if (signer.getGenericUserGroupId() != null) {
				
				// Searches the generic group in the LDAP and Azure AD directories through the
				// shared signature cache. Each user found is mailed on its own, with the group's
				// name as signer name.
				ExtUserSearch extUserSearch = ExtUserSearchFactory.create(this.serviceFactory, this.workflowConfig.getOrgId())
					.withType(DirectoryType.LDAP, Integer.valueOf(14)).withType(DirectoryType.AZUREAD)
					.withCache(this.signatureCache)
					.forGroup(signer.getGenericUserGroupId(), connection, true);

				List<ExtUserRecord> recordList = extUserSearch.findUsers(connection);
				for( ExtUserRecord userRecord: recordList ) {
					String userMailAddress = null;
					// Addresses are lower-cased here; a record without an email leaves the address
					// null for both the profile and the signer extension.
					if( userRecord.getEmail().isPresent() ) {
						userMailAddress = userRecord.getEmail().get().toLowerCase();
					}
					ExternalUserProfile userProfile = new ExternalUserProfile(userMailAddress);
					SignerExtension signerInfo = new DefaultSignerExtension();
					signerInfo.setSignerName( extUserSearch.getGroupName() );
					signerInfo.setEmailAddress(userMailAddress);
					// The same address serves as target, profile address and extension address, so
					// the dedup set of the chosen mail kind keeps a member who appears in two
					// groups from getting two mails.
					sendSignerMailToAddress(task, userMailAddress, signerInfo, userProfile, requestContext, connection);
				}
			}
		}

		// Profiles for every collected name are loaded in one call, with the signer's override
		// address forced onto each profile. The SecSign name is both the signer name and the
		// target passed on, and it is the login name used to resolve the recipient.
		if( !secSignIds.isEmpty() ) {
			Map<String, IdProfile> userProfiles = getUserProfiles(secSignIds.keySet(), signer.getOverrideEmailAddress(),requestContext, connection);
			for( String secSignIdForSendingMail: secSignIds.keySet() ) {
				SignerExtension signerInfo = new DefaultSignerExtension();
				signerInfo.setSignerName(secSignIdForSendingMail);
				signerInfo.setEmailAddress(resolveEmailAddress(secSignIdForSendingMail, userProfiles.get(secSignIdForSendingMail)));
				sendSignerMailToAddress(task, secSignIdForSendingMail,
					signerInfo, userProfiles.get(secSignIdForSendingMail), requestContext, connection);
			}
		}
	}

	/**
	 * Dispatches one already resolved target by task kind in the same order as sendSignerMail:
	 * delegation, reminder, edit, else the signing request. The edit path works from the prepared
	 * SignerExtension; the other paths use the address as login name when resolving the recipient.
	 */
	private final void sendSignerMailToAddress( SignerInformTask task, String signerEmailAddress,
		SignerExtension signerExtension, IdProfile profile,
		RequestContext requestContext, Connection connection )
		throws WorkflowException, ApiException, SQLException {

		// The signer comes from the task, while the address, extension and profile come from the
		// caller's resolution.
		WflPfStepSigner signer = task.getSigner();
		// filters out e-mail addresses already done
		if( task.isDelegation() ) {
			sendDelegationMail(signerEmailAddress, signer, profile, task.getPortfolio(),
				task.getDelegationInfo(), requestContext, connection);
		}
		else if( task.isReminder() ) {
			sendSigningReminder(signerEmailAddress, signer, profile, task.getPortfolio(),
				requestContext, connection);
		} else if( task.isEdit() ) {
			sendEditedWorkflowMail( signerExtension, profile, task.getPortfolio(), signer,
				requestContext, connection );
		}
		else {
			sendSignedInformMail(signerEmailAddress, signer, profile, task.getPortfolio(), requestContext, connection);
		}
	}

	/**
	 * Sends a specific email to a recipient (may be an SecSign user or an external user).
	 * 
	 * @param portfolio
	 * @param emailTypeId
	 * @param languageId
	 * @param recipient
	 * @param linkValue
	 * @param caption
	 * @param subject
	 * @param attachments
	 * @param replacements
	 * @param optionStrings
	 * @param connection
	 * @return
	 * @throws ApiException
	 * @throws WorkflowException
	 */
	private final EmailResult sendEmail( WorkflPortfolio portfolio, int emailTypeId, int languageId,
			EmailRecipient recipient, String linkValue, String caption, String subject,
			List<EmailAttachment> attachments, Map<String, String> replacements,
			Set<String> optionStrings, Connection connection )
		throws ApiException, WorkflowException {

		// Set default templates
		Map<String, String> defaultPlaceholders = new HashMap<>();
		// These two markers are always supplied with empty values, even when the caller sets
		// neither, and they are added to the builder after the caller's replacements.
		defaultPlaceholders.put("%WORKFLOW_NOTE%", "");
		defaultPlaceholders.put("%REMOVE_DOCUMENT_NAMES%", "");

		// Builds the mail from the template id in the language code of the given language id,
		// owned by this mailer's config id. Pattern values, the recipient, removable-section
		// markers and attachments are added in that order.
		EMailBuilder builder = EmailSender.createWithLanguage(emailTypeId, LanguageCodes.getCode(languageId),
			this.configId )
			.addPatternValues(replacements)
			.addPatternValues(defaultPlaceholders)
			.addRecipient(recipient)
			.addOptionStrings(optionStrings)
			.addAttachments(attachments);

		// For a portfolio mail the owner becomes the portfolio's workflow config id when one
		// resolves, and the portfolio note address, if present, is added as a further recipient.
		// Mails sent without a portfolio keep the mailer's own owner and get no extra recipient.
		if( portfolio != null ) {
			Long configId = getWorkflowConfigIdForPortfolio(portfolio, serverContext, connection);
			if( configId != null ) {
				builder.setOwnerId(configId);
			}
			PortfolioNoteDao pfNoteDao = new PortfolioNoteDao(serverContext, null);
			// A portfolio without a note address gets no extra recipient.
			String noteAddress = pfNoteDao.findByPortfolio( portfolio.getId(), connection );
			if( !StringUtil.isEmpty(noteAddress) ) {
				builder.addRecipientEmail( noteAddress );
			}
		}

		// Link value, caption and subject replace the template's values only when given. Signer
		// mails pass the signer's mail title, note and reference here; most other mails pass
		// nulls.
		if( linkValue != null) {
			builder.setLinkValue(linkValue);
		}
		if( caption != null ) {
			builder.setCaption(caption);
		}
		if( subject != null ) {
			builder.setSubject(subject);
		}

		// Any failure while sending is logged and rethrown as ApiException with code 500, so the
		// caller stops before it writes email history for this mail.
		try {
			// actually send the email
			builder.send(connection);
		} catch (Exception ex) {
			Log.exception( ex );
			throw new ApiException("Could not sent an email: " + ex.getMessage(),
				500, ex);
		}

		// The result carries the message id that the callers store with recordEmailHistory.
		return builder.getResult();
	}

	/**
	 * Writes email history rows for one sent mail through EmailHistoryDao on the given connection.
	 * Every row shares one timestamp, address, type, recipient id, message id, portfolio and step.
	 */
	private static void recordEmailHistory(EmailRecipient recipient, EmailType emailType,
			Set<NotificationKey<Long, String, DocumentType>> documentMailings, Long recipientId,
			String messageId, Long portfolioId, Long stepId, RequestContext serverContext,
			Connection connection) throws WorkflowException {

		EmailHistoryDao emailHistoryDao = new EmailHistoryDao(serverContext);

		Date currDate = new Date();

		// Without document mailings a single row is written with no document data. With them one
		// row per mailed document is written; a status mail that attached three documents writes
		// three rows.
		if( CollectionUtils.isNullOrEmpty(documentMailings) ) {
			emailHistoryDao.insert(buildEmailHistory(currDate, recipient.getEmailAddress(), emailType, null, recipientId
				, messageId, portfolioId, stepId), connection);
			return;
		}

		// The set has no order, so rows for several documents are inserted in whatever order the
		// set yields.
		for(NotificationKey<Long, String, DocumentType> mailing : documentMailings) {
			emailHistoryDao.insert(buildEmailHistory(currDate, recipient.getEmailAddress(), emailType, mailing, recipientId
				, messageId, portfolioId, stepId), connection);
		}
	}

	/**
	 * Build email history
	 *
	 * @param currDate Date to record.
	 * @param emailAdress Recipient.
	 * @param emailType  Notification type.
	 * @param documentMailing  Mailed document.
	 * @param recipientId Recipient ID.
	 * @param messageId Message ID.
	 * @param wflPortfolioId Workflow portfolio ID.
	 * @param wflStepId Workflow portfolio step ID.
	 *
	 * @return Email history record.
	 */
	private static WflEmailHistory buildEmailHistory(Date currDate, String emailAdress,
		EmailType emailType, NotificationKey<Long, String, DocumentType> documentMailing,
		Long recipientId, String messageId, Long wflPortfolioId, Long wflStepId) {

		WflEmailHistory eMailHistory = new WflEmailHistory();

		eMailHistory.setSendDate( currDate );
		eMailHistory.setEmailAddress( emailAdress );
		// Stores the type's code field, not the enum constant itself.
		eMailHistory.setEmailType( emailType.code );
		eMailHistory.setMessageId(messageId);
		eMailHistory.setPortfolioId(wflPortfolioId);
		eMailHistory.setStepId(wflStepId);

		if( documentMailing != null ) {
			// Only document types listed in DocumentType.withIds get a document id; every mailed
			// document still gets its name and type.
			if( DocumentType.withIds().contains(documentMailing.getType()) ) {
				eMailHistory.setDocumentId( documentMailing.getDocumentId() );
			}
			eMailHistory.setDocumentName( documentMailing.getName() );
			eMailHistory.setDocumentType( documentMailing.getType() );
		}

		eMailHistory.setRecipientId( recipientId );

		return eMailHistory;
	}

	/**
	 * Inform step signers about a workflow step to sign.
	 * 
	 * @param signerEmailAddress
	 * @param signer
	 * @param profile
	 * @param portfolio
	 * @param requestContext
	 * @param connection
	 * @throws ApiException
	 * @throws WorkflowException
	 * @throws SQLException
	 */
	private final void sendSignedInformMail(String signerEmailAddress, WflPfStepSigner signer,
		IdProfile profile, WorkflPortfolio portfolio, RequestContext requestContext,
		Connection connection) throws ApiException, WorkflowException, SQLException {

		// The language comes from the recipient's profile and falls back to the configuration
		// default in getLanguageId.
		int languageId = getLanguageId(profile);
		EmailRecipient recipient = resolveRecipientWithProfile(signerEmailAddress, profile, connection);

		// With no address from the profile and none from the login name, only a warning is logged;
		// no mail and no history follow.
		if(  StringUtil.isEmpty(recipient.getEmailAddress()) ) {
			Log.warn("Cannot send an email to workflow signer " + signerEmailAddress
				+ " as no email address in user's profile nor the username is an email address.");
			return;
		}

		// addIfNotInformed both checks and records the lower-cased address, so the first call for
		// an address sends and any later signing request to it on this instance is skipped, even
		// for another step or portfolio.
		if (addIfNotInformed(signerInformedEmails, recipient.getEmailAddress())) {
			Log.info("Skip email address '" + recipient + "' of workflow step signer '" + signerEmailAddress
				+ "' as the user was already informed to sign.");
			return;
		}

		// other infos
		Long wflStepId = signer.getStepId();
		String documentContentReference = signer.getMailReference();
		String documentNote = signer.getMailNote();
		String mailTitle = signer.getMailTitle();
		
		
		// Names are resolved for this step with visibility relevant and signability not, and
		// cached per portfolio, step and those two flags for later mails.
		List<String> documentNames = getCachedDocumentNames(portfolio, wflStepId, true, false,
			requestContext, connection);
		Map<String, String> replacements = buildPlaceholders(portfolio, wflStepId, recipient.getUserName(),
			languageId, false, requestContext, connection);

		// Collects the removable-section markers for the neighbour-signer blocks; the set goes to
		// sendEmail as the option strings.
		HashSet<String> removePhs = new HashSet<>();
		addRemovePlaceholders(signerEmailAddress, portfolio, wflStepId, replacements, removePhs, requestContext, connection);

		// Names are joined with a comma and space: ["a.pdf", "b.pdf"] gives "a.pdf, b.pdf", and an
		// empty list gives an empty value.
		replacements.put("DOCUMENT_NAMES", CollectionUtils.joinToString(documentNames, ", "));
		// No signer record is passed, so names come from the profile, or from the login name alone
		// when the profile is null.
		fillSignerPlaceholders(signerEmailAddress, profile, null, portfolio, replacements, requestContext, connection);

		Log.info("Send email about started workflow in workflow step " + wflStepId + " to user '"
			+ signerEmailAddress + "' with email address '" + recipient + "' to inform about signing.");
		// Template 23. The signer's mail title goes in as link value, the note as caption and the
		// reference as subject.
		EmailResult emailResult = sendEmail(portfolio, 23, languageId, recipient, mailTitle,
			documentNote, documentContentReference,  Collections.emptyList(), replacements,
			removePhs, connection);
		// The recipient id is the profile's user id, or null when no profile exists.
		recordEmailHistory(recipient, EmailType.INFORM_SIGNER_ABOUT_SIGNATURE, null,
			profile == null ? null : profile.getUserIdId(), emailResult.getMessageId(), portfolio.getId(),
			wflStepId, requestContext, connection);
	}

	/**
	 * Tells a delegate about the delegation with template 34, after skipping empty addresses and
	 * addresses already in delegatedInformedEmails. Placeholders are those of the signing request
	 * plus the delegated name; no link, caption or subject overrides are passed.
	 */
	private final void sendDelegationMail( String targetUserId, WflPfStepSigner signer, IdProfile profile,
			WorkflPortfolio portfolio, DelegationInfo delegationInfo, RequestContext requestContext,
			Connection connection )
		throws ApiException, WorkflowException, SQLException {

		int languageId = getLanguageId(profile);
		EmailRecipient recipient = resolveRecipientWithProfile( targetUserId, profile, connection );

		if( StringUtil.isEmpty(recipient.getEmailAddress()) ) {
			Log.warn("Cannot send an email to workflow signer " + targetUserId
				+ " as no email address in user's profile nor the username is an email address.");
			return;
		}
		// delegatedInformedEmails is read only by this method, so a delegation mail is not blocked
		// by an earlier signing request to the same address.
		if( addIfNotInformed( delegatedInformedEmails, recipient.getEmailAddress() )) {
			Log.info("Skip email address '" + recipient + "' of workflow step signer '" + targetUserId
				+ "' as the user was already informed to be delegated.");
			return;
		}

		Long wflStepId = signer.getStepId();
		List<String> docNames = getCachedDocumentNames(portfolio, wflStepId, true, false, requestContext,
			connection);
		
		Map<String, String> replacements = buildPlaceholders(portfolio, wflStepId, recipient.getUserName(), languageId,
			false, requestContext, connection);

		HashSet<String> removePhs = new HashSet<>();
		addRemovePlaceholders(targetUserId, portfolio, wflStepId, replacements, removePhs, requestContext, connection);
		
		// WORKFLOW_SIGNER_DELEGATED_NAME is set to this recipient's own display name; the
		// delegation info is not read.
		putDelegatedName(recipient, delegationInfo, replacements, connection);
		replacements.put("DOCUMENT_NAMES", CollectionUtils.joinToString(docNames, ", "));

		fillSignerPlaceholders(targetUserId, profile, null, portfolio, replacements, requestContext, connection);

		Log.info("Send email about delegation in workflow step " + wflStepId + " to user '" + targetUserId
			+ "' with email address '" + recipient + "'  to inform about delegation.");
		// Template 34 with no attachments; the removable markers from the neighbour-signer check
		// are passed on.
		EmailResult emailResult = sendEmail( portfolio, 34, languageId, recipient, null, null, null, 
			Collections.emptyList(), replacements, removePhs, connection);
		recordEmailHistory(recipient, EmailType.INFORM_SIGNER_ABOUT_DELEGATION, null
			, profile == null ? null : profile.getUserIdId(), emailResult.getMessageId(), portfolio.getId(), wflStepId, requestContext, connection);
	}

	/**
	 * Reminds one signer with template 36. It deduplicates through reminderSentEmails, which edit
	 * mails and external reminders also use, so an address gets at most one of these three mails
	 * per instance.
	 */
	private final void sendSigningReminder(String signerEmailAddress, WflPfStepSigner signer,
			IdProfile profile, WorkflPortfolio portfolio, RequestContext requestContext, 
			Connection connection)
		throws WorkflowException, ApiException, SQLException {

		EmailRecipient recipient = resolveRecipientWithProfile(signerEmailAddress, profile, connection);
		if( StringUtil.isEmpty(recipient.getEmailAddress()) ) {
			Log.warn("Cannot send an email reminder to workflow signer " + signerEmailAddress
				+ " as no email address in user's profile nor the username is an email address.");
			return;
		}

		// addIfNotInformed already records the address here; the add at the end of the method
		// finds it present and leaves the set as it is.
		if (addIfNotInformed(reminderSentEmails, recipient.getEmailAddress())) {
			Log.info("Skip email address '" + recipient + "' of workflow step signer '"
				+ signerEmailAddress + "' as the user was already informed to sign.");
			return;
		}

		Long stepId = signer.getStepId();

		String documentContentReference = signer.getMailReference();
		String documentNote = signer.getMailNote();
		String mailTitle = signer.getMailTitle();
		List<String> documentNames = getCachedDocumentNames(portfolio, stepId, true, false, requestContext,
			connection);

		int languageId = getLanguageId(profile);
		Map<String, String> replacements = buildPlaceholders(portfolio, stepId, recipient.getUserName(), languageId,
			false, requestContext, connection);
		// The markers collected here go into a new set that is not kept, and sendEmail receives
		// null option strings for this mail.
		addRemovePlaceholders(signerEmailAddress, portfolio, stepId, replacements, new HashSet<>(), requestContext, connection);

		replacements.put("DOCUMENT_NAMES", CollectionUtils.joinToString(documentNames, ", "));
		fillSignerPlaceholders(signerEmailAddress, profile, null, portfolio, replacements, requestContext, connection);

		Log.info("Send email to remind signing in workflow step " + stepId + " to user '" + signerEmailAddress
			+ "' with email address '" + recipient + "' to inform about signing.");
		EmailResult emailResult = sendEmail(portfolio, 36, languageId, recipient, mailTitle,
				documentNote, documentContentReference, Collections.emptyList(), replacements,
				null, connection);
		recordEmailHistory(recipient, EmailType.REMIND_USER_ABOUT_SIGNATURE, null, profile == null ? null : profile.getUserIdId(),
			emailResult.getMessageId(), portfolio.getId(), stepId, requestContext, connection);
		// Repeats the record made by addIfNotInformed above; the set already holds the lower-cased
		// address.
		this.reminderSentEmails.add(recipient.getEmailAddress());
	}

	/**
	 * Informs a signer that the workflow was edited.
	 * 
	 * @param signerInfo
	 * @param profile
	 * @param portfolio
	 * @param signer
	 * @param requestContext
	 * @param connection
	 * @throws ApiException
	 * @throws WorkflowException
	 * @throws SQLException
	 */
	private final void sendEditedWorkflowMail( SignerExtension signerInfo, IdProfile profile,  // basic recipient info
		WorkflPortfolio portfolio, WflPfStepSigner signer,
		RequestContext requestContext, Connection connection)
		throws ApiException, WorkflowException, SQLException {

		// The extension reports whether the target is external or internal, and each kind has its
		// own configuration switch that can turn edit mails off.
		boolean mailAdress = signerInfo.isExternal();
		boolean displayName = signerInfo.isInternal();

		// An external target returns when external edit mails are off; an internal target returns
		// when signer edit mails are off.
		if( mailAdress && !workflowConfig.isInformExternalAboutEdit() ) {
			Log.info("Informing an external signer about edited or updated workflow portfolio steps was "
				+ "switched off in workflow config.");
			return;
		} else if( displayName && !workflowConfig.isInformSignerAboutEdit() ) {
			Log.info("Informing an signer about edited or updated workflow portfolio steps was "
				+ "switched off in workflow config.");
			return;
		}
		// Template 40 for default extensions, 41 when the extension is an
		// EmailAddressSignerExtension.
		int messageId = 40;
		if( signerInfo instanceof EmailAddressSignerExtension ) {
			messageId = 41;
		}

		// External targets use the configured external language, or -1 when none is set; every
		// other target takes its profile language through getLanguageId.
		int languageId = (mailAdress) && (workflowConfig.getExternalLanguageId() != null) ? workflowConfig.getExternalLanguageId() : -1;
		if( !mailAdress ) {
			languageId = getLanguageId(profile);
		}
		// The extension's signer name is the login name, so for externals the address comes from
		// the passed profile or from the name itself when usernames may serve as addresses.
		EmailRecipient recipient = resolveRecipientWithProfile( signerInfo.getSignerName(), profile, connection );
		if( StringUtil.isEmpty(recipient.getEmailAddress()) ) {
			Log.warn("Cannot send an email to workflow signer " + signerInfo.getSignerName()
				+ " as no email address in user's profile nor the username is an email address.");
			return;
		}
		// Shares reminderSentEmails with reminders, so an address reminded on this instance gets
		// no edit mail, and the other way round.
		if (addIfNotInformed( reminderSentEmails, recipient.getEmailAddress())) {
			Log.info("Skip email address '" + recipient + "' of workflow step signer '" + signerInfo.getSignerName()
				+ "' as the user was already informed to sign.");
			return;
		}

		Long stepId = signer.getStepId();
		// The extension builds the placeholder map and receives this mailer together with the
		// portfolio, step, language, profile and signer.
		Map<String, String> replacements = signerInfo.buildSignerVariables(this, requestContext,
			connection, portfolio, stepId, languageId, profile, signer );

		// The extension also returns the removable-section markers, computed from the map it just
		// built.
		Set<String> removePhs = signerInfo.buildSignerRecipients(this, requestContext, connection,
			portfolio, stepId, languageId, profile, replacements );

		Log.info("Send email about edited workflow in workflow step " + stepId + " to user '" + signerInfo.getSignerName()
			+ "' with email address '" + recipient + "'  to inform about signing.");
		EmailResult emailResult = sendEmail(portfolio, messageId, languageId, recipient, null,
			null, null, Collections.emptyList(), replacements, removePhs, connection);
		// Externals are mailed without a profile.
		recordEmailHistory( recipient, EmailType.WORKFLOW_EDITED, null, profile == null ? null : profile.getUserIdId(),
			emailResult.getMessageId(), portfolio.getId(), stepId, requestContext, connection );
	}


	/**
	 * Sends mails to owners of delete workflows (and portfolios).
	 *
	 * @param portfoliosToDelete Portfolios to delete.
	 * @param now Date.
	 * @param requestContext Server context.
	 * @param connection Live connection.
	 *
	 * @throws SQLException
	 * @throws WorkflowException
	 * @throws ApiException
	 */
	public void sendDeletionMails(List<WorkflPortfolio> portfoliosToDelete,
		Date now, RequestContext requestContext, Connection connection)
		throws SQLException, WorkflowException, ApiException {

		// A null or empty list ends the call at once.
		if (CollectionUtils.isNullOrEmpty(portfoliosToDelete)) {
			return;
		}

		// sort for users
		Map<Long, List<WorkflPortfolio>> portfoliosByStarterIds = new HashMap<Long, List<WorkflPortfolio>>();
		for (WorkflPortfolio portfolio : portfoliosToDelete) {
			// Starter and manager user ids of each portfolio become keys, so each user gets one
			// mail listing all their portfolios. Example: user 7 starts A and manages B, so 7 maps
			// to [A, B].
			List<Long> starterIds = collectRecipientUserIds(portfolio, true, true, false,
				requestContext, connection);
			if (CollectionUtils.isNotEmpty(starterIds)) {
				for (Long starterId : starterIds) {
					portfoliosByStarterIds.computeIfAbsent(starterId, k -> new ArrayList<>())
						.add(portfolio);
				}
			}
		}

		// send mail to users
		int messageId = 62;
		for (Map.Entry<Long, List<WorkflPortfolio>> starterIdAndPortfolios
			: portfoliosByStarterIds.entrySet()) {

			List<WorkflPortfolio> userPortfolios = starterIdAndPortfolios.getValue();
			// Names form a set, while the count uses the list size: two portfolios both named Q
			// give the count 2 and the list Q.
			Set<String> portfolioNames = userPortfolios.stream()
				.map(PortfolioNameExtractor::getName).collect(Collectors.toSet());

			// Users with no SecSign ID are skipped without a log line.
			SecSignID userSecSignId = getSecSignId(starterIdAndPortfolios.getKey(), requestContext,
				connection);
			if (userSecSignId == null) {
				continue;
			}
			// Resolves the profile by SecSign name and derives the address from it, or from the
			// name when usernames may serve as addresses.
			EmailRecipient recipient = resolveRecipient(userSecSignId.getName(), requestContext, connection);
			if (StringUtil.isEmpty(recipient.getEmailAddress())) {
				Log.warn("Cannot send an email to workflow starter " + userSecSignId.getName()
					+ " as no email address in user's profile nor the username is an email address.");
				continue;
			}

			int languageId = getLanguageId(recipient.getProfile());
			// The deletion date uses MEDIUM date and time style in the recipient's language.
			// An unknown language code falls back to English date formatting.
			String languageTag = LanguageCodes.getCode(languageId);
			// LanguageCodes.getCode returns null for an id it does not know, including the -1
			// fallback, which is why English is substituted.
			if (languageTag == null) {
				languageTag = "en";
			}
			String deletionDate = java.text.DateFormat.getDateTimeInstance(
				java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM,
				Locale.forLanguageTag(languageTag)).format(now);

			// These keys include the percent signs, unlike the keys built by buildPlaceholders.
			Map<String, String> replacements = new HashMap<>();
			replacements.put("%NUMBER_DELETED_PORTFOLIOS%", String.valueOf(userPortfolios.size()));
			replacements.put("%DELETED_PORTFOLIOS%", CollectionUtils.joinToString(portfolioNames, ", "));
			replacements.put("%DELETION_DATE%", deletionDate);

			// Starter placeholders come from this recipient. The null portfolio is never read,
			// because fillStarterPlaceholders reads it only when the SecSign ID is null, which was
			// ruled out above.
			fillStarterPlaceholders(null, userSecSignId, replacements, requestContext, connection);

			Log.info("Send email to workflow starter '" + userSecSignId.getName()
				+ "' with email address '" + recipient
				+ "' to inform that workflows and portfolios are going to be deleted.");
			// Sent without a portfolio, so sendEmail adds no owner override and no note address;
			// template 62.
			EmailResult emailResult = sendEmail(null, messageId, languageId, recipient,
				null, null, null, Collections.emptyList(), replacements, null, connection);

			// One history row per portfolio of this user, all sharing the message id and each
			// carrying that portfolio's current step.
			for (WorkflPortfolio portfolio : userPortfolios) {
				recordEmailHistory(recipient, EmailType.INFORM_STARTER_ABOUT_DELETION, null,
					userSecSignId.getUserIdId(), emailResult.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(),
					requestContext, connection);
			}
		}
	}

	/**
	 * Send information mail to workflow managers about refused portfolios.
	 * @param refusedPortfolio Refused Portfolio.
	 * @param requestContext Server context.
	 * @param connection Live connection.
	 *
	 * @throws SQLException
	 * @throws WorkflowException
	 * @throws ApiException
	 */
	public void sendRefusedPortfolioMails(WorkflPortfolio refusedPortfolio, RequestContext requestContext,
		Connection connection) throws SQLException, WorkflowException, ApiException {

		// no portfolio, no mail
		if( refusedPortfolio == null ) {
			return;
		}

		// sort for users
		List<Long> userIds = collectRecipientUserIds(refusedPortfolio, true, true, false,
			requestContext, connection);
		if (CollectionUtils.isNullOrEmpty(userIds)) {
			Log.warn("Couldn't find a workflow starter or any workflow managers for given portfolio.");
			Log.warn("No mail(s) will be send.");
			return;
		}

		// send mail to users
		int messageId = 69;
		// Each starter or manager id is mailed with template 69 and portfolio placeholders for the
		// current step. No dedup set is consulted here, unlike the starter status mails.
		for( Long userId : userIds ) {

			SecSignID userSecSignId = getSecSignId(userId, requestContext, connection);
			if( userSecSignId == null ) {
				continue;
			}
			EmailRecipient recipient = resolveRecipient(userSecSignId.getName(), requestContext, connection);
			if( StringUtil.isEmpty(recipient.getEmailAddress()) ) {
				Log.warn( "Couldn't send mail to workflow manager " + userSecSignId.getName()
				+ ": no mail address available.");
				continue;
			}

			int languageId = getLanguageId(recipient.getProfile());

			// singlePortfolioMail true makes the dashboard link use the Creator path when role
			// URLs are on, and no starter ID is passed, so starter placeholders come from the
			// portfolio's starter.
			Map<String, String> replacements = buildPlaceholders(refusedPortfolio, 
				refusedPortfolio.getCurrentStepId(), recipient.getUserName(), languageId, true, requestContext, connection);

			Log.info("Sending mail to workflow manager '" + userSecSignId.getName() + "' with mail address '"
				+ recipient.getEmailAddress() + "' to inform about refused portfolio.");
			EmailResult emailResult = sendEmail( refusedPortfolio, messageId, languageId, recipient,
				null, null, null, Collections.emptyList(), replacements, null, connection );

			// Recorded as a status change, keyed to the portfolio's current step.
			recordEmailHistory( recipient, EmailType.WORKFLOWSTATUS_CHANGED, null, userSecSignId.getUserIdId(),
				emailResult.getMessageId(), refusedPortfolio.getId(), refusedPortfolio.getCurrentStepId(), requestContext, connection );
		}

	}

	/**
	 * Inform user about a eID name mismatch.
	 * @param wflPortfolio Check for that portfolio.
	 * @param eIDData Data about validation result.
	 * @param requestContext Server context.
	 * @param connection Live connection.
	 *
	 * @throws SQLException
	 * @throws WorkflowException
	 * @throws ApiException
	 */
	public void sendEidMismatchMails( WorkflPortfolio wflPortfolio, Map<String, String> eIDData,
		RequestContext requestContext, Connection connection ) throws SQLException,
		WorkflowException, ApiException {

		// no porfolio, no mail
		if( wflPortfolio == null ) {
			return;
		}

		// sort for users
		List<Long> userIds = collectRecipientUserIds(wflPortfolio, true, true, false,
			requestContext, connection);
		if (CollectionUtils.isNullOrEmpty(userIds)) {
			Log.warn("Couldn't find a workflow starter or any workflow managers for given portfolio.");
			Log.warn("No mail(s) will be send.");
			return;
		}

		// send mail to users
		int messageId = 70;
		for( Long userId : userIds ) {

			SecSignID userSecSignId = getSecSignId(userId, requestContext, connection);
			if( userSecSignId == null ) {
				continue;
			}
			EmailRecipient recipient = resolveRecipient(userSecSignId.getName(), requestContext, connection);
			if( StringUtil.isEmpty(recipient.getEmailAddress()) ) {
				Log.warn( "Couldn't send mail to workflow manager " + userSecSignId.getName()
				+ ": no mail address available.");
				continue;
			}

			int languageId = getLanguageId(recipient.getProfile());

			Map<String, String> replacements = buildPlaceholders(wflPortfolio, 
				wflPortfolio.getCurrentStepId(), recipient.getUserName(), languageId, true, requestContext, connection);
			// The eID data is merged last, so any key it shares with the built placeholders
			// replaces the built value.
			replacements.putAll( eIDData );

			Log.info("Sending mail to workflow manager '" + userSecSignId.getName() + "' with mail address '"
				+ recipient.getEmailAddress() + "' to inform about a eID name mismatch.");
			// Template 70, no attachments and no removable markers.
			EmailResult emailResult = sendEmail( wflPortfolio, messageId, languageId, recipient,
				null, null, null, Collections.emptyList(), replacements, null, connection );

			recordEmailHistory( recipient, EmailType.INFORM_STARTER_ABOUT_EID_MISMATCH, null, userSecSignId.getUserIdId(),
				emailResult.getMessageId(), wflPortfolio.getId(), wflPortfolio.getCurrentStepId(), requestContext, connection );
		}

	}

	/**
	 * <p>
	 * Sends information to the workflow creator about creation of an workflow instance.
	 * </p>
	 * <p>
	 * This means that the workflow instance has been created and is waiting to be started.
	 * </p>
	 * 
	 * @param wflPortfolio
	 * @return
	 */
	public Callable<Void> createCreatorInformTask( final WorkflPortfolio wflPortfolio ) {

		// A null portfolio yields a task that does nothing and returns null.
		if (wflPortfolio == null) {
			return () -> null;
		}

		// The task fetches its own context and pooled connection with auto-commit off, so all its
		// database work commits or rolls back together.
		return () -> {

			Connection connection = null;
			RequestContext requestContext = RequestContext.current();
			RequestContext.DbPool connectionProvider = requestContext.getDbPool();

			try {
				connection = connectionProvider.getConnection();
				connection.setAutoCommit(false);

				// Inner failures are wrapped with the thread name; the outer catch then rolls
				// back, logs and throws WorkflowException, and finally releases the connection in
				// every case.
				try {
					// initialize thread
					requestContext.initThread();

					List<Long> userIds = collectRecipientUserIds( wflPortfolio, true, true, false,
						requestContext, connection );
					if( CollectionUtils.isNullOrEmpty(userIds) ) {
						Log.info( "Cannot inform workflow creator and workflow manager for portfolio "
							+ "with ID '" + wflPortfolio.getId() + ". No workflow manager set for the "
							+ "workflow portfolio.");
						return null;
					}
		
					int messageId = 64;
					for( Long userId : userIds ) {
		
						SecSignID userSecSignId = getSecSignId(userId, requestContext, connection);
						if( userSecSignId == null ) {
							continue;
						}
						EmailRecipient recipient = resolveRecipient(userSecSignId.getName(), requestContext,
							connection);
						if (StringUtil.isEmpty(recipient.getEmailAddress())) {
							Log.warn("Cannot send an email to workflow starter " + userSecSignId.getName()
								+ " as no email address in user's profile nor the username is an email address.");
							continue;
						}

						// Uses starterInformedEmails, so a starter or manager already sent any
						// starter mail by this instance is skipped here, and the other way round.
						if( addIfNotInformed(starterInformedEmails, recipient.getEmailAddress())) {
							Log.info("Skip email address '" + recipient.getEmailAddress() + "' of workflow starter '"
								+ userSecSignId.getName() + "' as the user was already informed that a "
								+ "workflow was created and is waiting to be started.");
							continue;
						}
		
						int languageId = getLanguageId(recipient.getProfile());
		
						// No step id is given, so the action placeholder is empty, the signature
						// and download links fall back to the dashboard URL and no note
						// placeholders are added.
						Map<String, String> replacements = buildPlaceholders(wflPortfolio, null,
							recipient.getUserName(), languageId, true, requestContext, connection);
		
						fillStarterPlaceholders(null, userSecSignId, replacements, requestContext,
							connection);

						Log.info("Send email to workflow creator '" + userSecSignId.getName()
							+ "' with email address '" + recipient.getEmailAddress()
							+ "' to inform that workflows and portfolios are going to be deleted.");
						// no history for this mail
						sendEmail( null, messageId, languageId, recipient,
							null, null, null, Collections.emptyList(), replacements, null, connection );
		
					}
					
				} catch (Exception ex) {
					// Any failure, including an ApiException from sendEmail, ends the loop and
					// reaches the rollback below.
					throw new RuntimeException("SignaturePortalMailer-SignerInformer-"
						+ ThreadNames.current() + " Reason: "
						+ ex.getMessage(), ex);
				}

				// Committed only after every mail was handled, so a failure in any mail rolls back
				// the whole task.
				connection.commit();
			} catch (Exception ex) {
				Log.error("Rollback getting user contig due to: " + ex.getMessage());
				Log.exception(ex);
				try {
					// The rollback is handed the cause; a failing rollback is only logged before
					// the WorkflowException is thrown.
					connectionProvider.rollback(connection, ex);
				} catch (SQLException exe) {
					Log.exception(exe);
					Log.error("Rollback getting user config failed due to: " + exe.getMessage());
				}
				throw new WorkflowException("Can't get user config: " + ex.getMessage());
			} finally {
				try {
					connectionProvider.release(connection);
				} catch (Exception e) {
					Log.exception(e);
				}
			}

			return null;
		};
	}

	/**
	 * Send signing reminder to signers that have to perform the signing step.
	 * 
	 * @param portfolio
	 * @param step
	 * @param requestContext
	 * @param connection
	 * @throws WorkflowException
	 */
	public void sendSigningReminders(WorkflPortfolio portfolio, WorkflPfStep step,
		RequestContext requestContext, Connection connection) throws WorkflowException {

		if( (portfolio == null) || (step == null) ) {
			return ;
		}

		// The reminder row is keyed by portfolio and step; no row means this is the first reminder
		// for the step.
		WrkflPfSgnrRmdr signerReminder = getSignerReminder(portfolio, step.getId(), requestContext, connection);
		boolean newRemindEntry = (signerReminder == null);
		int currentMailCount = 0;
		// A null count on an existing row counts as 0.
		if( !newRemindEntry && signerReminder.getSignerReminderCount() != null ) {
			currentMailCount = signerReminder.getSignerReminderCount();
		}
		// number of sends exceeded, cancel any action
		if( !newRemindEntry && (currentMailCount >= this.workflowConfig.getMaxSignerReminders()) ) {
			// Example: with at most 3 reminders and a stored count of 3 the method stops here; a
			// count of 2 continues and stores 3.
			return;
		}

		// The current time serves both for the interval check and as the new last-reminder date.
		Date currentDate = (new GregorianCalendar()).getTime();

		// check if repetition intervall exceeded
		if( !newRemindEntry && (signerReminder.getLastSignerReminder() != null)) {
			// Reminders wait until the last reminder plus the configured interval has passed. A
			// row without a last date skips this wait, and so does a new row.
			final Date nextReminderDate = DateUtil.addInterval(
				signerReminder.getLastSignerReminder(), this.workflowConfig.getSignerReminderInterval());
			if( currentDate.before(nextReminderDate)) {
				return;
			}
		}

		// load signers of step and write reminder to each signer
		SignerDao signerDao = new SignerDao(requestContext, null);
		List<WflPfStepSigner> stepSigners;
		try {
			// Database errors are wrapped in WorkflowException naming the step.
			stepSigners = signerDao.findByStepAndPortfolio(step.getId(), portfolio.getId(), connection);
		} catch (SQLException ex) {
			throw new WorkflowException("Error while getting " + "workflow signer for workflow "
				+ "portfolio step: " + step, ex);
		}

		// no signers, no mail
		if( stepSigners.isEmpty() ) {
			return;
		}

		// send a mail for each signer
		for( WflPfStepSigner signer : stepSigners ) {
			try {		
				// Each signer goes through sendSignerMail as a reminder, where external, user and
				// group signers are resolved. The first failure aborts the remaining signers and
				// the reminder row below is not saved; otherwise the count is stored as
				// currentMailCount + 1, even when every address was skipped, updating an existing
				// row or inserting a new one.
				sendSignerMail(new ReminderMailTarget(signer, portfolio), requestContext, connection);
			}
			catch (WorkflowException | ApiException | SQLException ex) {
				throw new WorkflowException("Error while sending reminder email " + "to workflow signer: "
					+ signer, ex);
			}
		}

		// whatever happened: either a new entry is written or an existing entry is updated
		saveSignerReminder(portfolio, step, currentDate, (currentMailCount+1), false,
			!newRemindEntry, requestContext, connection);
	}

	/**
	 * Sends a information to workflow starter about inactive workflow portfolio. Reminder emails are sent
	 * at most with the configured interval and count.
	 * @param signer Minimal signer information set.
	 * @param portfolio Inform about this portfolio.
	 * @param requestContext Server request context.
	 * @param connection Live connection.
	 * 
	 * @throws WorkflowException
	 * @throws SQLException
	 * @throws ApiException
	 */
	public void sendInactivePortfolioReminder(WflPfStepSigner signer, WorkflPortfolio portfolio,
		RequestContext requestContext, Connection connection)
		throws WorkflowException, SQLException, ApiException {

		if( portfolio == null ) {
			return;
		}

		// A portfolio can switch off inactivity reminders entirely.
		if( BooleanUtil.isTrue(portfolio.getStopInactiveReminders()) ) {
			return;
		}

		// Uses the same reminder row as signer reminders, keyed by the current step, but reads its
		// own inactive count and date fields.
		WrkflPfSgnrRmdr signerReminder = getSignerReminder(portfolio, portfolio.getCurrentStepId(), requestContext, connection);
		boolean newRemindEntry = (signerReminder == null);
		int currentMailCount = 0;
		if( !newRemindEntry ) {
			// Unlike the signer count, this count is read from an existing row without a null
			// check.
			currentMailCount = signerReminder.getInactiveReminderCount();
		}
		// number of sends exceeded, cancel any action
		if( !newRemindEntry && (currentMailCount >= this.workflowConfig.getMaxInactiveReminders()) ) {
			// Example: at most 2 inactivity reminders and a stored count of 2 end the call here.
			return;
		}

		Date currentDate = (new GregorianCalendar()).getTime();

		// check if repetition intervall exceeded
		if( !newRemindEntry && (signerReminder.getLastInactiveReminder() != null) ) {
			final Date nextReminderDate = DateUtil.addInterval(
				signerReminder.getLastInactiveReminder(), this.workflowConfig.getInactiveReminderInterval());
			if(currentDate.before(nextReminderDate) ) {
				return;
			}
		}

		// sort for users
		List<SecSignID> userIds = collectRecipientIds(portfolio, true, true, false, requestContext, connection);
		if (CollectionUtils.isNullOrEmpty(userIds)) {
			// The raw user id is looked up only to say in the log why nobody was mailed.
			UserId userId = getUserId(portfolio.getStarterId(), requestContext, connection);
			if (userId == null) {
				Log.warn("Cannot send an email to workflow starter as the user with ID '"
					+ portfolio.getStarterId() + "' could not be found.");
			} else {
				Log.info("Cannot send an email to workflow starter as it is not a SecSign ID. Workflow was started by user "
					+ "with ID '" + userId + "'.");
			}
			return;
		}

		// The current step, used for placeholders, for history and for the saved reminder row.
		WorkflPfStep previousStep = getWorkflowStep(portfolio.getCurrentStepId(), requestContext, connection);
		if (previousStep == null) {
			Log.warn("Did not find a workflow portfolio step for portfolio with ID '"
				+ portfolio.getId() + "'. Skip email reminder.");
			return;
		}

		// send mail to users
		for (SecSignID userId : userIds) {
			EmailRecipient recipient = resolveRecipient(userId.getName(), requestContext, connection);
			if( StringUtil.isEmpty(recipient.getEmailAddress()) ) {
				Log.warn("Cannot send an email to workflow starter " + userId.getName()
					+ " as no email address in user's profile nor the username is an email address.");
				continue;
			}

			// Shares starterInformedEmails with all starter mails on this instance.
			if( addIfNotInformed(starterInformedEmails, recipient.getEmailAddress())) {
				Log.info("Skip email address '" + recipient + "' of workflow starter '"
					+ userId.getName() + "' as the user was already informed about inactive portfolios.");
				continue;
			}

			int languageId = getLanguageId(recipient.getProfile());

			// With singlePortfolioMail true and this recipient's SecSign ID, starter placeholders
			// are filled from the recipient, so a manager's mail names the manager in them.
			Map<String, String> replacements =
				buildPlaceholderMap(portfolio, previousStep.getId(), recipient.getUserName(), languageId, true, userId, 
				requestContext, connection);

			// remove most signer information
			Set<String> removeData = new HashSet<>();
			// Both neighbour-signer sections are always removed from this mail; these keys carry
			// percent signs.
			removeData.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
			removeData.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");

			List<WflPfStepSigner> currentSigners = null;
			// Failures are logged and leave the signer placeholders to the fallbacks of
			// fillSignerPlaceholders instead of stopping the reminder.
			try {
				currentSigners = getStepSigners(portfolio, previousStep.getId(), requestContext, connection);
			} catch( Exception ex ) {
				Log.exception(ex);
			}
			IdProfile signerProfile = null;
			String signerId = null;
			if( CollectionUtils.isNotEmpty(currentSigners) ) {
				// Only the first signer of the step fills the signer placeholders, and its profile
				// is loaded only for SecSign users with a non-empty name.
				WflPfStepSigner signer2 = currentSigners.get(0);
				signerId = signer2.getName();
				SignerMailPolicy userTypes = new SignerMailPolicy(signer2.getSignerType());
				if( userTypes.isSecSignUser() && StringUtil.isNotEmpty(signerId) ) {
					signerProfile = getUserProfile( signerId, requestContext, connection );
				}
			}
			fillSignerPlaceholders(signerId, signerProfile, null, portfolio,
				replacements, requestContext, connection);

			// add document names
			replacements.put("DOCUMENT_NAMES",
				CollectionUtils.joinToString(getDocumentNames(portfolio, requestContext, connection), ", "));

			Log.info("Send email to workflow starter '" + userId.getName() + "' with email address '"
				+ recipient + "' to inform about inactive workflow for portfolio status "
				+ PortfolioStatusText.getName(portfolio.getStatus()) + ".");
			// Template 38, with the removal markers and no attachments.
			EmailResult emailResult = sendEmail(portfolio, 38, languageId, recipient, null, null,
				null, Collections.emptyList(), replacements, removeData, connection);
			recordEmailHistory(recipient, EmailType.INACTIVE_PORTFOLIOS, null, userId.getUserIdId(),
				emailResult.getMessageId(), portfolio.getId(), previousStep.getId(), requestContext, connection);
		}

		// whatever happened: either a new entry is written or an existing entry is updated
		saveSignerReminder(portfolio, previousStep, currentDate, (currentMailCount+1), true,
			!newRemindEntry, requestContext, connection);
	}

	/**
	 * Get signer reminder from DB.
	 * @param portfolio Current portfolio.
	 * @param stepId ID of the step to get combination for.
	 * @param serverContext Server's request context.
	 * @param connection Live connection.
	 * @return
	 * @throws WorkflowException
	 */
	private static WrkflPfSgnrRmdr getSignerReminder(WorkflPortfolio portfolio, Long stepId,
		RequestContext serverContext, Connection connection) throws WorkflowException {

		SignerReminderDao signerReminderDao = new SignerReminderDao(serverContext, null);
		// A blank entity with only portfolio and step set serves as the query filter.
		WrkflPfSgnrRmdr signerReminder = new WrkflPfSgnrRmdr();
		signerReminder.setPortfolioId(portfolio.getId());
		signerReminder.setStepId(stepId);

		// check if already a reminder is well persisted
		try {
			List<WrkflPfSgnrRmdr> currentReminders = signerReminderDao.find(signerReminder, connection);
			if( currentReminders.isEmpty() ) {
				return null;
			}
			// When several rows match, the first one returned is used.
			return currentReminders.get(0);
		}
		catch( SQLException ex ) {
			throw new WorkflowException("Error while getting signer reminder entry for workflow "
				+ "portfolio with ID '" + portfolio.getId() + "'", ex);
		}
	}

	/**
	 * Save signer reminder to DB.
	 * @param portfolio
	 * @param wflStep
	 * @param currentDate
	 * @param currentMailCount
	 * @param inactivePortfolio
	 * @param newRemindEntry {@code true} if the reminder entry already exists and is updated
	 * @param serverContext
	 * @param connection
	 * @throws WorkflowException
	 */
	private static void saveSignerReminder(WorkflPortfolio portfolio, WorkflPfStep wflStep, Date currentDate,
		int currentMailCount, boolean inactivePortfolio, boolean newRemindEntry,
		RequestContext serverContext, Connection connection) throws WorkflowException {

		SignerReminderDao signerReminderDao = new SignerReminderDao(serverContext, null);
		WrkflPfSgnrRmdr signerReminder = new WrkflPfSgnrRmdr();

		// The inactive flag chooses which pair of count and date fields is filled on the entity.
		if( inactivePortfolio ) {
			signerReminder.setLastInactiveReminder(currentDate);
			signerReminder.setInactiveReminderCount(currentMailCount);
		} else {
			signerReminder.setLastSignerReminder(currentDate);
			signerReminder.setSignerReminderCount(currentMailCount);
		}

		// reminder entry already exist, simply update what is needed
		if( newRemindEntry ) {
			// For an existing row the entity is applied through a filter on step and portfolio.
			WrkflPfSgnrRmdr filter = new WrkflPfSgnrRmdr();
			filter.setStepId(wflStep.getId());
			filter.setPortfolioId(portfolio.getId());
			try {
				signerReminderDao.update(signerReminder, filter, connection);
			} catch (DatabaseException | WorkflowException | SQLException ex) {
				throw new WorkflowException( "Error while updating workflow signer "
					+ "reminder for reminder: " + signerReminder, ex );
			}
			return;
		}
		// else complete data is needed
		signerReminder.setStepId(wflStep.getId());
		signerReminder.setPortfolioId(portfolio.getId());

		// make sure default values are used
		if (signerReminder.getSignerReminderCount() == null) {
			// On insert the count of the other reminder kind is still null and starts at 0.
			// Example: a first inactivity reminder inserts inactive count 1 and signer count 0.
			signerReminder.setSignerReminderCount(0);
		}
		if (signerReminder.getInactiveReminderCount() == null) {
			signerReminder.setInactiveReminderCount(0);
		}
		
		try {
			signerReminderDao.insert(signerReminder, connection);
		} catch (DatabaseException | WorkflowException | SQLException ex) {
			throw new WorkflowException(
					"Error while persisting workflow signer reminder " + "information for reminder: "
							+ signerReminder,
					ex);
		}
	}

	/**
	 * Only statuses 3, 11, 4, 19, 5, 8, 9, 41 and 33 have a starter template here. Any other status
	 * throws ApiException before a mail is sent.
	 */
	private final void sendStatusMailToStarters( int status, WorkflPortfolio portfolio,
		List<SecSignID> starterIds, List<EmailAttachment> attachments, Set<NotificationKey<Long,
		String, DocumentType>> emailDocuments, PortfolioAction action, RequestContext requestContext,
		Connection connection )
		throws ApiException, WorkflowException, SQLException {

		int messageId;
		// Status 3 and 11 use template 25, 4 and 19 use 28, 5, 8, 9 and 41 use 32, and 33 uses 52.
		switch (status) {
		case 3:
		case 11:
			messageId = 25;
			break;
		case 4:
		case 19:
			messageId = 28;
			break;
		case 5:
		case 8:
		case 9:
		case 41:
			messageId = 32;
			break;
		case 33:
			messageId = 52;
			break;
		default:
			throw new ApiException("Unknown portfolio status '" + status + "'. No email "
				+ "could be sent to the worklow starter.");
		}

		// An empty list only logs the starter's user id; no mail is sent.
		if (CollectionUtils.isNullOrEmpty(starterIds)) {
			UserId userId = getUserId(portfolio.getStarterId(), requestContext, connection);
			Log.warn("Cannot send an email to workflow starter as it is not a SecSign ID. Workflow"
				+ " was started by " + userId + ".");
			return;
		}

		for (SecSignID userId : starterIds) {

			EmailRecipient prot_recipient = resolveRecipient(userId.getName(), requestContext,
				connection);
			if (StringUtil.isEmpty(prot_recipient.getEmailAddress())) {
				Log.warn("Cannot send an email to workflow starter " + userId.getName()
					+ " as no email address in user's profile nor the username is an email address.");
				continue;
			}

			// starterInformedEmails is shared by starter, manager and observer status mails on
			// this instance, so a manager who is also an observer gets one mail.
			if( addIfNotInformed(starterInformedEmails, prot_recipient.getEmailAddress())) {
				Log.info("Skip email address '" + prot_recipient + "' of workflow starter '"
					+ userId.getName() + "' as the user was already informed about the portfolio status " + status + ".");
				continue;
			}

			int languageId = getLanguageId(prot_recipient.getProfile());

			// Starter placeholders are filled from this recipient, as in the other starter mails.
			Map<String, String> replacements = buildPlaceholderMap(portfolio, null,
				prot_recipient.getUserName(), languageId, true, userId, requestContext, connection);
			replacements.put("DOCUMENT_NAMES",
				CollectionUtils.joinToString(getDocumentNames(portfolio, requestContext, connection), ", "));
			replacements.put("INVALIDATED_DOCUMENT_NAMES",
				CollectionUtils.joinToString(getInvalidatedDocumentNames(portfolio, requestContext,
					connection), ", "));
			// Without an action reason both reason placeholders are set to empty strings.
			if (action != null && action.hasReason()) {
				replacements.put("WORKFLOW_EMAIL_REASON",
					action.getReason());
				replacements.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtil.nullToEmpty( action
					.getSignerName() ));
			} else {
				replacements.put("WORKFLOW_EMAIL_REASON", "");
				replacements.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
			}

			Log.info("Send email to workflow starter '" + userId.getName() + "' with email address '"
				+ prot_recipient + "' for portfolio status " + PortfolioStatusText.getName(status) + ".");
			EmailResult emailResult = sendEmail(portfolio, messageId, languageId, prot_recipient, null, null, null,
				attachments, replacements, null, connection);
			// History covers every document in emailDocuments, one row each, or a single row when
			// the set is empty.
			recordEmailHistory(prot_recipient, EmailType.WORKFLOWSTATUS_CHANGED, emailDocuments,
				userId.getUserIdId(), emailResult.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), requestContext,
				connection);
		}
	}

    /**
     * Tells starters and managers that the portfolio waits for approval, using template 30 and
     * starterInformedEmails for deduplication. The approval text comes from ActionText in the
     * recipient's language.
     */
    public void sendApprovalMails(WorkflPortfolio portfolio, WorkflPfApproval approval,
		RequestContext requestContext, Connection connection)
		throws WorkflowException, ApiException, SQLException {
		
		int messageType = 30;

		List<SecSignID> userIds = collectRecipientIds(portfolio, true, true, false, requestContext, connection);
		if (CollectionUtils.isNullOrEmpty(userIds)) {
			final UserId userId = getUserId(portfolio.getStarterId(), requestContext, connection);
			Log.warn("Cannot send an email to workflow starter for approval as it is not a SecSign ID. Workflow was started by "
				+ userId + ".");
			return;
		}

		for( SecSignID userId : userIds ) {

			final EmailRecipient recipient = resolveRecipient( userId.getName(), requestContext, connection );
			if( StringUtil.isEmpty(recipient.getEmailAddress()) ) {
				Log.warn("Cannot send an email to workflow starter " + userId.getName()
					+ " for approval as no email address in user's profile nor the username is an email address.");
				continue;
			}

			if( addIfNotInformed(starterInformedEmails, recipient.getEmailAddress())) {
				Log.info("Skip email address '" + recipient + "' of workflow starter '"
					+ userId.getName() + "' as the user was already informed about something waiting for approval.");
				continue;
			}

			// Without an approval or its type the id -1 is used for the text and the log.
			int approvalId = ((approval != null) && (approval.getTypeId() != null))
				? approval.getTypeId() : -1;
			int languageId = getLanguageId(recipient.getProfile());

			Map<String, String> replacements = buildPlaceholderMap(portfolio, null,
				recipient.getUserName(), languageId, true, userId, requestContext, connection);
			replacements.put("DOCUMENT_NAMES",
				CollectionUtils.joinToString(getDocumentNames(portfolio, requestContext, connection), ", "));
			replacements.put("WORKFLOW_APPROVAL",
				ActionText.getApprovalText(approvalId, LanguageCodes.getCode(languageId), this.configId));

			Log.info("Send email to workflow starter '" + userId.getName() + "' with email address '"
				+ recipient + "' for portfolio approval " + ApprovalText.getName(approvalId) + ".");
			EmailResult emailResult = sendEmail(portfolio, messageType, languageId, recipient, null, null,
				null, Collections.emptyList(), replacements, null, connection);
			recordEmailHistory(recipient, EmailType.WORKFLOW_APPROVAL_NEEDED, null, userId.getUserIdId(),
				emailResult.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), requestContext, connection);
		}
    }

	/**
	 * Sends information to workflow starter about the need of setting placeholders in order to allow sending
	 * the workflow and portfolio further.
	 * @param portfolio Current portfolio.
	 * @param requestContext Server context.
	 * @param connection Connection for database communication.
	 * 
	 * @throws ApiException
	 * @throws WorkflowException
	 * @throws SQLException
	 */
	public void sendPlaceholderMails(WorkflPortfolio portfolio, RequestContext requestContext,
		Connection connection)
			throws ApiException, WorkflowException, SQLException {

		// Template 39; the recipients are starters and managers with SecSign IDs.
		int messageType = 39;
		List<SecSignID> userIds = collectRecipientIds(portfolio, true, true, false, requestContext, connection);
		if (CollectionUtils.isNullOrEmpty(userIds)) {
			final UserId userId = getUserId(portfolio.getStarterId(), requestContext, connection);
			Log.warn("Cannot send an email to workflow starter to inform that placeholder needs to be set. Workflow was started by "
				+ userId + ".");
			return;
		}

		for( SecSignID userId : userIds ) {

			final EmailRecipient recipient = resolveRecipient( userId.getName(), requestContext, connection );
			if( StringUtil.isEmpty(recipient.getEmailAddress()) ) {
				Log.warn("Cannot send an email to workflow starter " + userId.getName()
					+ " as no email address in user's profile nor the username is an email address.");
				continue;
			}

			if( addIfNotInformed(starterInformedEmails, recipient.getEmailAddress())) {
				Log.info("Skip email address '" + recipient + "' of workflow starter '"
					+ userId.getName() + "' as the user was already informed that placeholder need"
					+ " to be set.");
				continue;
			}

			int languageId = getLanguageId(recipient.getProfile());

			Map<String, String> replacements = buildPlaceholderMap(portfolio, null,
				recipient.getUserName(), languageId, true, userId, requestContext, connection);

			replacements.put("DOCUMENT_NAMES",
				CollectionUtils.joinToString(getDocumentNames(portfolio, requestContext, connection), ", "));
			replacements.put("INVALIDATED_DOCUMENT_NAMES",
				CollectionUtils.joinToString(getInvalidatedDocumentNames(portfolio, requestContext,
					connection), ", "));

			Log.info("Send email to workflow starter '" + userId.getName() + "' with email address '"
				+ recipient + "' to inform that placeholder need to be set.");
			EmailResult emailResult = sendEmail(portfolio, messageType, languageId, recipient, null, null, null,
				Collections.emptyList(), replacements, null, connection);
			recordEmailHistory(recipient, EmailType.WAITING_FOR_PLACEHOLDERS, null, userId.getUserIdId(),
				emailResult.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), requestContext, connection);
		}
	}

	/**
	 * Sends one status mail to an external signer using the signer's email and names, the external
	 * language and the template from mapStatusToEmailId, for example 53 for status 33.
	 * externalFinishedEmails limits each address to one such mail per instance.
	 */
	private final void sendExternalStatusMail(int status, WflPfStepSigner signer,
			List<EmailAttachment> attachments, WorkflPortfolio portfolio,
			Set<NotificationKey<Long, String, DocumentType>> emailDocuments, PortfolioAction action, 
			RequestContext requestContext, Connection connection)
		throws ApiException, WorkflowException, SQLException {

		EmailRecipient prot_recipient = resolveExternalRecipient(signer);
		if (StringUtil.isEmpty(prot_recipient.getEmailAddress())) {
			Log.warn("Cannot send an email to external user '" + signer.toDisplayString(true)
					+ "' as no email address was specified.");
			return;
		}

		// at this time there shall be only one mail to an external user
		if( addIfNotInformed(externalFinishedEmails, prot_recipient.getEmailAddress())) {
			Log.info("Skip email address '" + prot_recipient + "' of workflow step signer '"
				+ signer.toDisplayString(false) + "' as the user was already informed about the finished portfolio.");
			return;
		}

		// Status 4 or 19 gives 29, 33 gives 53, and every other status 26.
		int messageType = mapStatusToEmailId( status );

		int languageId = (workflowConfig.getExternalLanguageId() != null) ? workflowConfig.getExternalLanguageId() : -1;

		Map<String, String> replacements = buildPlaceholders(portfolio, signer.getStepId(),
			prot_recipient.getUserName(), languageId, false, requestContext, connection);
		// No profile is passed, so the signer record supplies the names.
		fillSignerPlaceholders(prot_recipient.getEmailAddress(), null, signer, portfolio, replacements, requestContext, connection);
		replacements.put("DOCUMENT_NAMES", CollectionUtils.joinToString(getCachedDocumentNames(portfolio,
			signer.getStepId(), true, false, requestContext, connection), ", "));
		replacements.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.joinToString(
			getInvalidatedDocumentNames(portfolio, requestContext, connection), ", "));
		if (action != null && action.hasReason()) {
			replacements.put("WORKFLOW_EMAIL_REASON",
				action.getReason());
			replacements.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtil.nullToEmpty(action
				.getSignerName()));
		} else {
			replacements.put("WORKFLOW_EMAIL_REASON", "");
			replacements.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
		}

		Log.info("Send email to external user '" + prot_recipient + "' for portfolio status "
			+ PortfolioStatusText.getName(status) + ".");
		EmailResult emailResult = sendEmail(portfolio, messageType, languageId, prot_recipient, null, null, null,
			attachments, replacements, null, connection);
		recordEmailHistory(prot_recipient, EmailType.WORKFLOWSTATUS_CHANGED, emailDocuments,
			signer.getUserIdId(), emailResult.getMessageId(), portfolio.getId(), signer.getStepId(), requestContext, connection);
	}

	/**
	 * Fills the signer name, address and name-part placeholders of a mail. The display name is
	 * built from a profile-based or signer-based recipient after its address is set to the login
	 * name. Name parts come from the profile, else the signer record, else the login name as last
	 * name, else empty strings.
	 */
	public void fillSignerPlaceholders(String userLoginName, IdProfile recipientProfile, WflPfStepSigner signer,
			WorkflPortfolio portfolio, Map<String, String> replacements, RequestContext requestContext,
			Connection connection) throws SQLException, WorkflowException {

		// build name
		EmailRecipient r = null;
		if (recipientProfile != null) {
			// A null connection is passed; resolveRecipientWithProfile does not use its
			// connection.
			r = resolveRecipientWithProfile(userLoginName, recipientProfile, null);
		} else {
			r = resolveExternalRecipient(signer);
		}
		// Sets the address to the login name before the display name is computed.
		r.setEmailAddress(userLoginName);
		replacements.put("WORKLOW_SIGNER_NAME", EmailSender.getRecipientDisplayName(r, connection));

		// The same login name fills both the external email and SecSign ID placeholders.
		replacements.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", userLoginName);
		replacements.put("WORKLOW_SIGNER_SECSIGNID", userLoginName);

		if (recipientProfile != null) {
			replacements.put("WORKLOW_SIGNER_FIRSTNAME", recipientProfile.getFirstName());
			replacements.put("WORKLOW_SIGNER_LASTNAME", recipientProfile.getLastName());
			replacements.put("WORKLOW_SIGNER_TITLE", recipientProfile.getTitle());
		} else if( signer != null ) {
			replacements.put("WORKLOW_SIGNER_FIRSTNAME", signer.getFirstName());
			replacements.put("WORKLOW_SIGNER_LASTNAME", signer.getLastName());
			replacements.put("WORKLOW_SIGNER_TITLE", signer.getTitle());
		} else if( userLoginName != null ) {
			replacements.put("WORKLOW_SIGNER_FIRSTNAME", "");
			replacements.put("WORKLOW_SIGNER_LASTNAME", userLoginName);
			replacements.put("WORKLOW_SIGNER_TITLE", "");
		}
		else {
			replacements.put("WORKLOW_SIGNER_FIRSTNAME", "");
			replacements.put("WORKLOW_SIGNER_LASTNAME", "");
			replacements.put("WORKLOW_SIGNER_TITLE", "");
		}
	}

	/**
	 * Decides whether the previous and next signer blocks appear. removableFields receives the
	 * marker of each block to drop, and replacements receives the signer data of each block kept.
	 */
	public void addRemovePlaceholders(String idToIgnore, WorkflPortfolio portfolio, Long stepId,
			Map<String, String> replacements, Collection<String> removableFields, RequestContext requestContext,
			Connection connection)
		throws WorkflowException, SQLException {

		// When neighbour signers are shown, both REMOVE markers are blanked and each side is
		// filled from its step, or marked removable when that step has no signers.
		if(this.workflowConfig.isShowNeighbourSigners()) {
			replacements.put("REMOVE_WORKFLOW_PREV_SIGNER", "");
			replacements.put("REMOVE_WORKFLOW_NEXT_SIGNER", "");

			// add prev signer in template
			List<WflPfStepSigner> prevSigners = null;
			try {
				prevSigners = getPreviousSigners(portfolio, stepId, requestContext, connection);
			} catch (Exception ex) {
				Log.exception(ex);
			}

			// A lookup failure is logged above and counts as no signers, so the block is removed.
			if (CollectionUtils.isNullOrEmpty(prevSigners)) {
				removableFields.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
			} else {

				// Only the first signer of the neighbouring step is shown.
				addSignerPlaceholders(true, prevSigners.get(0), replacements, requestContext,
					connection);
			}
			// add next signer in template
			List<WflPfStepSigner> nextSigners = null;
			try {
				nextSigners = getNextSigners(portfolio, stepId, requestContext, connection);
			} catch (Exception ex) {
				Log.exception(ex);
			}

			if (CollectionUtils.isNullOrEmpty(nextSigners)) {
				removableFields.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
			} else {
				addSignerPlaceholders(false, nextSigners.get(0), replacements, requestContext,
					connection);
			}
		} else {
			// With the option off both blocks are always removed, without any step lookup.
			removableFields.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
			removableFields.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
		}
	}

	private static void putDelegatedName(EmailRecipient recipient, DelegationInfo delegationInfo,
		Map<String, String> replacements, Connection connection) {
		replacements.put("WORKFLOW_SIGNER_DELEGATED_NAME", EmailSender.getRecipientDisplayName(recipient, connection));
	}

	/**
	 * Looks up the portfolio starter's SecSign ID and fills the starter placeholders from it,
	 * falling back to the raw user id when none exists.
	 */
	private final void fillStarterPlaceholdersForPortfolio(WorkflPortfolio portfolio, Map<String, String> replacements,
			RequestContext requestContext, Connection connection) throws SQLException, WorkflowException {
		SecSignID starterSecSignId = getStarterSecSignId(portfolio, requestContext, connection);
		fillStarterPlaceholders(portfolio, starterSecSignId, replacements, requestContext, connection);
	}

	private final void fillStarterPlaceholders(WorkflPortfolio portfolio, SecSignID starterSecSignId,
			Map<String, String> replacements, RequestContext requestContext, Connection connection)
					throws SQLException, WorkflowException {

		// A starter with a SecSign ID gets first and last name from the profile and a display name
		// built from that profile.
		if (starterSecSignId != null) {
			IdProfile starterProfile = getUserProfile(starterSecSignId.getName(), requestContext, connection);
			replacements.put("WORKFLOW_STARTER_FIRSTNAME", starterProfile.getFirstName());
			replacements.put("WORKFLOW_STARTER_LASTNAME", starterProfile.getLastName());
			replacements.put("WORKFLOW_STARTER_SECSIGNID", starterSecSignId.getName());

			EmailRecipient starterRecipient = resolveRecipientWithProfile(starterSecSignId.getName(), starterProfile, connection);
			replacements.put("WORKFLOW_STARTER_NAME", EmailSender.getRecipientDisplayName( starterRecipient, connection ));
		} else {
			replacements.put("WORKFLOW_STARTER_FIRSTNAME", "");
			replacements.put("WORKFLOW_STARTER_LASTNAME", "");
			// Without a SecSign ID the user id as text fills both id and name placeholders, and an
			// unknown id leaves them empty. This branch reads the portfolio, so a null portfolio
			// must come with a SecSign ID.
			final UserId starterId = getUserId(portfolio.getStarterId(), requestContext, connection);
			if (starterId == null) {
				replacements.put("WORKFLOW_STARTER_SECSIGNID", "");
				replacements.put("WORKFLOW_STARTER_NAME", "");
			} else {
				Log.info("Workflow portfolio started by " + starterId + ".");
				String idAsString = starterId.toString();
				replacements.put("WORKFLOW_STARTER_SECSIGNID", idAsString);
				replacements.put("WORKFLOW_STARTER_NAME", idAsString);
			}
		}
	}

	/**
	 * Sends one status mail to an internal signer or group member, deduplicated through
	 * finishedInformedEmails. The template follows the status, and placeholders cover the step,
	 * its document names, reasons and signer data.
	 */
	private final void sendSignerStatusMail(int status, WflPfStepSigner signer, SecSignID secSignId, IdProfile userProfile
			, List<EmailAttachment> attachments, WorkflPortfolio portfolio,
			Set<NotificationKey<Long, String, DocumentType>> emailDocuments, PortfolioAction action, 
			RequestContext requestContext, Connection connection)
		throws ApiException, WorkflowException, SQLException {

		// The login name is the SecSign ID's name when known, else the signer's stored SecSign
		// name. With neither it stays null and the address can come only from the profile.
		String userMailAdress = null;
		if( secSignId != null ) {
			userMailAdress = secSignId.getName();
		} else if( !StringUtil.isEmpty(signer.getSecSignIdName()) ) {
			// there is no SecSign user associated with this signer
			userMailAdress = signer.getSecSignIdName();
		}

		EmailRecipient prot_recipient = resolveRecipientWithProfile(userMailAdress, userProfile, connection);
		if (StringUtil.isEmpty(prot_recipient.getEmailAddress())) {
			Log.info("Did not find an email address for workflow step signer '" + signer.toDisplayString(false) + "'.");
			return;
		}

		// finishedInformedEmails allows each address one status mail per instance, even across
		// different signers or groups.
		if (addIfNotInformed(finishedInformedEmails, prot_recipient.getEmailAddress())) {
			Log.info("Skip email address '" + prot_recipient + "' of workflow step signer '"
					+ signer.toDisplayString(false) + "' as the user was already informed about the finished portfolio.");
			return;
		}

		int messageType;
		// Status 4 and 19 use template 27, 5, 8, 9 and 41 use 31, 33 uses 51, and every other
		// status, for example 3 or 11, uses 24.
		switch (status) {
		case 4:
		case 19:
			messageType = 27;
			break;
		case 5:
		case 8:
		case 9:
		case 41:
			messageType = 31;
			break;
		case 33:
			messageType = 51;
			break;
		default:
			messageType = 24;
			break;
		}

		// The step is read through the step cache; its id then drives the placeholders and both
		// document name lists.
		WorkflPfStep wflStep = getWorkflowStep(signer.getStepId(), requestContext, connection);
		int languageId = getLanguageId(userProfile);
		Map<String, String> replacements = buildPlaceholders(portfolio, wflStep.getId(),
			prot_recipient.getUserName(), languageId, false, requestContext, connection);
		replacements.put("DOCUMENT_NAMES", CollectionUtils.joinToString(getCachedDocumentNames(portfolio,
			wflStep.getId(), true, false, requestContext, connection), ", "));
		// Invalidated names here come from the step-filtered list, not from the whole portfolio as
		// in the starter mails.
		replacements.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.joinToString(getVisibleDocumentNames(portfolio, wflStep.getId(), true, false, requestContext, connection), ", "));
		if (action != null && action.hasReason()) {
			replacements.put("WORKFLOW_EMAIL_REASON",
				action.getReason());
			replacements.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtil.nullToEmpty(action
				.getSignerName()));
		} else {
			replacements.put("WORKFLOW_EMAIL_REASON", "");
			replacements.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
		}

		fillSignerPlaceholders(userMailAdress, userProfile, signer, portfolio, replacements, 
			requestContext, connection);

		Log.info("Send email to workflow step signer '" + userMailAdress
				+ "' with email address '" + prot_recipient + "' for portfolio with ID '"
				+ portfolio.getId() + "' with status " + PortfolioStatusText.getName(status) + ".");

		EmailResult emailResult = sendEmail( portfolio, messageType, languageId, prot_recipient, null, null, null,
				attachments, replacements, null, connection);
		// The history user id prefers the SecSign ID's user id and falls back to the signer's.
		Long userId = (secSignId != null) ? secSignId.getUserIdId() : signer.getUserIdId();
		recordEmailHistory(prot_recipient, EmailType.WORKFLOWSTATUS_CHANGED, emailDocuments, userId,
			emailResult.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), requestContext, connection);
	}

	/**
	 * Maps a portfolio status to the external template: 4 and 19 give 29, 33 gives 53, anything
	 * else 26.
	 */
	private static int mapStatusToEmailId( int portfolioStatus ) {
		switch (portfolioStatus) {
		case 4:
		case 19:
			return 29;
		case 33:
			return 53;
		default:
			return 26;
		}
	}

    /**
     * Mails an external signer a portfolio download link built from an external session secret,
     * with the link lifetime from the configuration. No dedup set is used, and the template
     * follows mapStatusToEmailId like the external status mail.
     */
    public void sendDownloadLinkMail(WflPfStepSigner signer, WorkflPortfolio portfolio,
		RequestContext requestContext, Connection connection)
		throws WorkflowException, ApiException, SQLException {

		EmailRecipient prot_recipient = resolveExternalRecipient(signer);
		if (StringUtil.isEmpty(prot_recipient.getEmailAddress())) {
			Log.warn("Cannot send an email to external workflow signer " + signer
				+ " with download link as no email address in user's profile nor the username is an "
				+ "email address.");
			return;
		}

		// The template comes from the portfolio's current status, not from an action.
		int messageType = mapStatusToEmailId( portfolio.getStatus() );

		int languageId = (workflowConfig.getExternalLanguageId() != null) ? workflowConfig.getExternalLanguageId() : -1;

		// The secret becomes the last path segment of the download link below.
		final String token = ExternalSessionContext.buildSecret(signer, requestContext, connection);
		
		Map<String,String> repParams = buildPlaceholders( portfolio, signer.getStepId(), prot_recipient.getUserName(),
			languageId, false, requestContext, connection );
		repParams.put( "DOWNLOAD_PORTFOLIO_LINK",
			UrlBuilder.build(this.configId, "/rest/signatureportal/v1/ui/SignatureDownload/" + token) );
		// The configured download link lifetime must be set, since toString is called on it.
		repParams.put( "DOWNLOAD_PF_LINK_LIFE",
			this.workflowConfig.getDownloadLinkLifetime().toString() );

		fillSignerPlaceholders(prot_recipient.getEmailAddress(), null, signer, portfolio, repParams, requestContext, connection);

		Log.info("Send mail to external user '" + prot_recipient + "' with download link for portfolio "
			+ portfolio.getId() + ".");
		EmailResult emailResult = sendEmail( portfolio, messageType, languageId, prot_recipient,
			null, null, null, Collections.emptyList(), repParams, null, connection );
		recordEmailHistory( prot_recipient, EmailType.INFORM_EXTERNAL_ABOUT_DOWNLOAD, null, signer.getUserIdId(),
			emailResult.getMessageId(), portfolio.getId(), signer.getStepId(), requestContext, connection );
    }

    /**
     * Invites an external signer to sign with template 18 and a signature editor URL carrying an
     * external session secret. No dedup set is used here.
     */
    private final void sendExternalSigningMail( WflPfStepSigner signer, WorkflPortfolio portfolio,
    	RequestContext requestContext, Connection connection )
    	throws WorkflowException, ApiException, SQLException {

		EmailRecipient prot_recipient = resolveExternalRecipient(signer);
		if (StringUtil.isEmpty(prot_recipient.getEmailAddress())) {
			Log.warn("Cannot send an email to external workflow signer " + signer
				+ " to inform about signing as no email address in user's profile nor the username is "
				+ "an email address.");
			return;
		}
		
		// The title goes in as link value, the note as caption and the reference as subject, the
		// same mapping the internal signing request uses.
		String subject = signer.getMailNote();
		String linkUrl = signer.getMailTitle();
		String caption = signer.getMailReference();

		int messageType = 18;
		int languageId = (workflowConfig.getExternalLanguageId() != null) ? workflowConfig.getExternalLanguageId() : -1;

		Map<String, String> replacements = buildPlaceholders(portfolio, signer.getStepId(),
			prot_recipient.getUserName(), languageId, false, requestContext, connection);
		
		fillSignerPlaceholders(prot_recipient.getEmailAddress(), null, signer, portfolio, replacements, requestContext, connection);
		replacements.put("DOCUMENT_NAMES", CollectionUtils.joinToString(getCachedDocumentNames(portfolio,
			signer.getStepId(), true, false, requestContext, connection), ", "));

		// The secret is put into the editor URL that fills SIGNATURE_PORTAL_EXT_SIGNATURE_URL.
		String token = ExternalSessionContext.buildSecret(signer, requestContext, connection);
		replacements.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", SignatureEditorPage.editorUrl(
			this.configId, token, null));

		EmailResult emailResult = sendEmail(portfolio, messageType, languageId, prot_recipient, linkUrl,
			subject, caption, Collections.emptyList(), replacements, null, connection);
		// History uses the portfolio's current step, not the signer's step.
		recordEmailHistory(prot_recipient, EmailType.INFORM_EXTERNAL_SIGNATURE, null, signer.getUserIdId(),
			emailResult.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), requestContext, connection);
	}
	
	/**
	 * Tells an external delegate about the delegation with template 35; the external language and
	 * the delegated display name are used.
	 */
	private final void sendExternalDelegationMail( WflPfStepSigner signer, WorkflPortfolio portfolio, 
			DelegationInfo delegationInfo, RequestContext requestContext, Connection connection )
		throws WorkflowException, ApiException, SQLException {

		EmailRecipient recipient = resolveExternalRecipient( signer );
		if (StringUtil.isEmpty(recipient.getEmailAddress())) {
			Log.warn("Cannot send an email to external user '" + signer.toDisplayString(true)
					+ "' to inform that she or he was delegated as no email address was specified.");
			return;
		}

		// delegationNotifiedEmails is read only here, so it does not block any other kind of mail.
		if( addIfNotInformed( delegationNotifiedEmails, recipient.getEmailAddress() )) {
			Log.info("Skip email address '" + recipient + "' of workflow step signer '" + signer.toDisplayString(false)
				+ "' as the user was already informed about the delegation.");
			return;
		}

		int messageType = 35;
		int languageId = (workflowConfig.getExternalLanguageId() != null) ? workflowConfig.getExternalLanguageId() : -1;

		Map<String, String> replacements = buildPlaceholders(portfolio, signer.getStepId(),
			recipient.getUserName(), languageId, false, requestContext, connection);
		
		// The delegated name placeholder gets this external recipient's own display name.
		putDelegatedName(recipient, delegationInfo, replacements, connection);
		fillSignerPlaceholders(recipient.getEmailAddress(), null, signer, portfolio, replacements, 
			requestContext, connection);
		replacements.put("DOCUMENT_NAMES", CollectionUtils.joinToString(getCachedDocumentNames(portfolio,
			signer.getStepId(), true, false, requestContext, connection), ", "));
		
		EmailResult emailResult = sendEmail(portfolio, messageType, languageId, recipient,
			null, null, null, Collections.emptyList(), replacements, null, connection);
		recordEmailHistory(recipient, EmailType.INFORM_EXTERNAL_ABOUT_DELEGATION, null, signer.getUserIdId(),
			emailResult.getMessageId(), portfolio.getId(), signer.getStepId(), requestContext, connection);
	}
	
	/**
	 * Reminds an external signer with template 37 and a new editor URL; it shares
	 * reminderSentEmails with internal reminders and edit mails.
	 */
	private final void sendExternalReminderMail(WflPfStepSigner signer,
		WorkflPortfolio portfolio, RequestContext requestContext, Connection connection)
		throws WorkflowException, ApiException, SQLException {

		EmailRecipient recipient = resolveExternalRecipient(signer);
		String externalUserId = recipient.getEmailAddress();
		if( StringUtil.isEmpty(externalUserId) ) {
			Log.warn("Cannot send an email to external user '" + signer.toDisplayString(true)
					+ "' to remind that she or he is requested a signature as no email address was specified.");
			return;
		}
		
		// Same title, note and reference mapping as the external signing mail, only named
		// differently here.
		String subject = signer.getMailNote();
		String caption = signer.getMailTitle();
		String linkUrl = signer.getMailReference();
		
		// Checked after the address exists, so an empty address is never recorded.
		if (addIfNotInformed( reminderSentEmails, externalUserId)) {
			Log.info("Skip email address '" + externalUserId + "' of workflow step signer '" + signer.toDisplayString(false)
				+ "' as the user was already informed to sign.");
			return;
		}

		int messageType = 37;
		int languageId = (workflowConfig.getExternalLanguageId() != null) ? workflowConfig.getExternalLanguageId() : -1;

		Map<String, String> replacements = buildPlaceholders(portfolio, signer.getStepId(),
			recipient.getUserName(), languageId, false, requestContext, connection);
		fillSignerPlaceholders(externalUserId, null, signer, portfolio, replacements, 
			requestContext, connection);
		replacements.put("DOCUMENT_NAMES", CollectionUtils.joinToString(getCachedDocumentNames(portfolio,
			signer.getStepId(), true, false, requestContext, connection), ", "));
			
		// A secret is built for each reminder mail and put into the editor URL.
		final String token = ExternalSessionContext.buildSecret(signer, requestContext, connection);
		replacements.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", SignatureEditorPage.editorUrl(
			this.configId, token, null));
		
		EmailResult emailResult = sendEmail(portfolio, messageType, languageId, recipient,
			caption, subject, linkUrl, Collections.emptyList(), replacements, null, connection);
		recordEmailHistory(recipient, EmailType.REMIND_EXTERNAL_SIGNATURE, null, signer.getUserIdId(), 
			emailResult.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), requestContext, connection);
	}

	// MULTI OBJECT TASKERS ============================================================================================

	/**
	 * Generate a signer informing tasker.
	 *
	 * @param tasks List of task to tasks.
	 *
	 * @return Informed tasks.
	 */
	public Callable<Void> createSignerInformTask(List<SignerInformTask> tasks) {

		// if there are no steps to process just return a dummy task
		if (CollectionUtils.isNullOrEmpty(tasks)) {
			// No tasks yields a task that does nothing.
			return () -> null;
		}

		// Runs all given tasks on one pooled connection and transaction, with the same rollback
		// and release handling as the other task builders.
		return () -> {

			Connection connection = null;
			RequestContext requestContext = RequestContext.current();
			RequestContext.DbPool connectionProvider = requestContext.getDbPool();

			try {
				connection = connectionProvider.getConnection();
				connection.setAutoCommit(false);

				try {
					// initialize thread
					requestContext.initThread();

					// Tasks whose signer has a placeholder, grouped by step id, so that after the
					// loop it can be decided whether a step is blocked only by placeholders.
					Map<Long, List<SignerInformTask>> canceledStepSigners = new HashMap<>();
					for( SignerInformTask task : tasks ) {

						final WorkflPortfolio portfolio = task.getPortfolio();
						final WflPfStepSigner signer = task.getSigner();
						final SignerMailPolicy userTypes = new SignerMailPolicy(signer.getSignerType());

						// collect by step to inform the starters if all signers of a step are placeholders
						if( signer.hasPlaceholder() ) {
							// Each such task is recorded. Only signers whose type itself is
							// placeholder are left unmailed; others with placeholder data still
							// get their mail.
							canceledStepSigners.computeIfAbsent(signer.getStepId(), k -> new ArrayList<>())
								.add(task);
							if( userTypes.isPlaceholder() ) {
								continue;
							}
						}

						// Plain inform tasks go through informSigner, which honours
						// informSignerAtEnd; all others go straight to sendSignerMail.
						if( !task.isPlainInform() ) {
							sendSignerMail(task, requestContext, connection);
						}
						else {
							informSigner(signer, portfolio, requestContext, connection);
						}
					}

					// inform starter about placeholders to be set
					for( List<SignerInformTask> canceledTasks : canceledStepSigners.values() ) {

						// Starters are asked to set placeholders only when every recorded task of
						// a step is of placeholder type. Two placeholder signers give one mail,
						// one placeholder and one named signer give none.
						if( canceledTasks.stream()
							.allMatch( task -> new SignerMailPolicy(task.getSigner().getSignerType())
								.isPlaceholder() ) ) {
							// sendPlaceholderMails uses starterInformedEmails, so several blocked
							// steps of one portfolio still mail each address once.
							sendPlaceholderMails(canceledTasks.get(0).getPortfolio(), requestContext, connection);
						}
					}
					
				}
				catch( Exception ex ) {
					throw new RuntimeException("SignaturePortalMailer-SignerInformer-"
						+ ThreadNames.current() + " Reason: "
						+ ex.getMessage(), ex);
				}

				connection.commit();
			} catch (Exception ce) {
				Log.error("Rollback getting user contig due to: " + ce.getMessage());
				Log.exception(ce);
				try {
					connectionProvider.rollback(connection, ce);
				} catch (SQLException ex) {
					Log.exception(ex);
					Log.error("Rollback getting user config failed due to: " + ex.getMessage());
				}
				throw new WorkflowException("Can't get user config: " + ce.getMessage());
			} finally {
				try {
					connectionProvider.release(connection);
				} catch (Exception e) {
					Log.exception(e);
				}
			}

			return null;
		};
	}

	/**
	 * Generate a portfolio/step status email tasker.
	 *
	 * @param portfolio  Portfolio to watch.
	 * @param previousStep  Step to watch.
	 * @param portfolioAction  Action performed on portfolio.
	 *
	 * @return Mailed portfolio status.
	 */
	public Callable<Void> createPortfolioStatusTask(
		final WorkflPortfolio portfolio, final WorkflPfStep previousStep,
		final PortfolioAction portfolioAction) {

		// Builds a task that, on its own transaction, mails signers, externals, starters, managers
		// and observers about the status in the action, with attachments chosen from the
		// configuration masks.
		return () -> {

			Connection connection = null;
			RequestContext requestContext = RequestContext.current();
			RequestContext.DbPool connectionProvider = requestContext.getDbPool();

			try {
				connection = connectionProvider.getConnection();
				connection.setAutoCommit(false);

				try {
					// initialize thread
					requestContext.initThread();

					// The status decides below which settings apply and whether any mail is sent.
					int portfolioStatus = portfolioAction.getStatusId();
					// Computed once. When exceeded, no signer attachments are built; the starter,
					// manager and observer block does not check it.
					boolean attachmentSizeExceeded = checkAttachmentSize(portfolio, requestContext,
						connection);
					// stepFinished marks 3 and 11, allSigners false restricts mails to current and
					// optionally next-step signers while in progress, and skipNextSigners leaves
					// out the next-step query.
					boolean stepFinished = false;
					boolean allSigners = true;
					boolean skipNextSigners = false;
					// The step status derived here selects the visible-only attachment setting per
					// participant role.
					DocumentAttachments.StepStatus curStepStatus = DocumentAttachments.StepStatus
						.fromStatus(portfolioStatus);
					// attachment bit masks by recipient: 1 signers, 2 external users, 4 starter, 8 manager, 16 observer
					int documents;
					int signatures;
					int report;
					int protocol;
					boolean notifyStepSigners;
					boolean notifyExternals;
					boolean notifyStarter;
					boolean notifyManager;
					boolean notifyMailaddressOnFinish;

					// check and set status dependent parameters
					switch (portfolioStatus) {
					// Finished statuses read the finish settings. A portfolio's sendOnFinish, when
					// set, overrides starter, manager and observer notices at once, while signer
					// and external switches stay as configured.
					case 3:
					case 11:
						documents = workflowConfig.getFinishAttachDocuments() != null ? workflowConfig.getFinishAttachDocuments() : 0;
						signatures = workflowConfig.getFinishAttachSignatures() != null ? workflowConfig.getFinishAttachSignatures() : 0;
						report = workflowConfig.getFinishAttachReport() != null ? workflowConfig.getFinishAttachReport() : 0;
						protocol = workflowConfig.getFinishAttachProtocol() != null ? workflowConfig.getFinishAttachProtocol() : 0;
						notifyStepSigners = workflowConfig.isInformSignersOnFinish();
						notifyExternals = workflowConfig.isInformExternalsOnFinish();
						notifyStarter = workflowConfig.isInformStarterOnFinish();
						// Manager and observer switches are read as named boolean options, the
						// others through typed getters.
						notifyManager = workflowConfig.getBooleanOption("infrm_wflmanager_onfinish");
						notifyMailaddressOnFinish = workflowConfig.getBooleanOption("infrm_wflobserver_onfinish");
						stepFinished = true;
						if (portfolio.getSendOnFinish() != null) {

							// is overwritten by portfolio, set all options at once
							boolean notifyAll = portfolio.getSendOnFinish();
							notifyMailaddressOnFinish = notifyAll;
							notifyManager = notifyAll;
							notifyStarter = notifyAll;
						}
						break;
					case 4:
					case 19:
					case 33:
						allSigners = false;
						// Only status 19 keeps the next-step signers; 4 and 33 skip them.
						skipNextSigners = (portfolioStatus != 19);
						documents = workflowConfig.getCancelAttachDocuments() != null ? workflowConfig.getCancelAttachDocuments() : 0;
						signatures = workflowConfig.getCancelAttachSignatures() != null ? workflowConfig.getCancelAttachSignatures() : 0;
						report = workflowConfig.getCancelAttachReport() != null ? workflowConfig.getCancelAttachReport() : 0;
						protocol = workflowConfig.getCancelAttachProtocol() != null ? workflowConfig.getCancelAttachProtocol() : 0;
						notifyStepSigners = workflowConfig.isInformSignersOnCancel();
						notifyExternals = workflowConfig.isInformExternalsOnCancel();
						notifyStarter = workflowConfig.isInformStarterOnCancel();
						notifyManager = workflowConfig.getBooleanOption("infrm_wflmanager_oncancel");
						notifyMailaddressOnFinish = workflowConfig.getBooleanOption("infrm_wflobserver_oncancel");
						break;
					case 5:
					case 8:
					case 9:
					// Status 25 shares the error settings but never gets signer attachments and
					// sends no starter, manager or observer mail.
					case 25:
					case 41:
						allSigners = false;
						documents = workflowConfig.getErrorAttachDocuments() != null ? workflowConfig.getErrorAttachDocuments() : 0;
						signatures = workflowConfig.getErrorAttachSignatures() != null ? workflowConfig.getErrorAttachSignatures() : 0;
						report = workflowConfig.getErrorAttachReport() != null ? workflowConfig.getErrorAttachReport() : 0;
						protocol = workflowConfig.getErrorAttachProtocol() != null ? workflowConfig.getErrorAttachProtocol() : 0;
						notifyStepSigners = workflowConfig.isInformSignersOnError();
						notifyExternals = workflowConfig.isInformExternalsOnError();
						notifyStarter = workflowConfig.isInformStarterOnError();
						notifyManager = workflowConfig.getBooleanOption("infrm_wflmanager_onerror");
						notifyMailaddressOnFinish = workflowConfig.getBooleanOption("infrm_wflobserver_onerror");
						break;
					default:
						// Any other status ends the task without mail.
						return null;
					}

					// Bit 1 of each mask marks signers and bit 2 externals. Example: documents 3
					// and signatures 2 give signers documents only and externals documents and
					// signatures.
					boolean signersWithDocuments = (documents & 1) != 0;
					boolean signersWithSignatures = (signatures & 1) != 0;
					boolean signersWithReport = (report & 1) != 0;
					boolean signersWithProtocol = (protocol & 1) != 0;
					boolean externalWithDocuments = (documents & 2) != 0;
					boolean externalWithSignatures = (signatures & 2) != 0;
					boolean externalWithReport = (report & 2) != 0;
					boolean externalWithProtocol = (protocol & 2) != 0;

					// build step attachments
					HashMap<String, AttachmentFile> docs = new HashMap<String, AttachmentFile>();

					// Signers are loaded only when signers or externals are to be informed.
					if( notifyStepSigners || notifyExternals ) {
						Long wflPortfolioId = portfolio.getId();
						List<WflPfStepSigner> stepSigners = new ArrayList<>();
						SignerDao wflPfStepSignerDao = new SignerDao(requestContext, null);

						// While in progress with allSigners false, the current signers and, unless
						// skipped, the signers found by the current step id are taken; otherwise
						// every signer of the portfolio.
						if( !allSigners && portfolio.isInProgress() ) {
							// ... only add step signers of current step
							stepSigners.addAll(wflPfStepSignerDao.findCurrentSigners(portfolio.getId(), connection));

							if( !skipNextSigners ) {
								List<WflPfStepSigner> nextSigners = wflPfStepSignerDao.findByStepAndPortfolio(
									portfolio.getCurrentStepId(), wflPortfolioId, connection);
								if (!CollectionUtils.isNullOrEmpty(nextSigners)) {
									stepSigners.addAll(nextSigners);
								}
							}
						} else {
							stepSigners.addAll( wflPfStepSignerDao.findByPortfolio(
								portfolio.getId(), connection) );
						}

						if( !CollectionUtils.isNullOrEmpty(stepSigners) ) {
							// Signer ids already handled in this task, so a signer listed both as
							// current and next is mailed once; signers without an id are not
							// tracked.
							Set<Long> mailedStepSignerIds = new HashSet<Long>();
							for( WflPfStepSigner stepSigner : stepSigners ) {

								if( stepSigner.getId() != null ) {
									if( mailedStepSignerIds.contains(stepSigner.getId()) ) {
										Log.info("Do not inform signer " + stepSigner
											+ " about portfolio status. Workflow step signer was already informed.");
										continue;
									}
									mailedStepSignerIds.add(stepSigner.getId());
								}
								
								// On finish a signer's informSignerAtEnd option can exclude it
								// from this mail.
								if( stepFinished && BooleanUtil.isFalse(stepSigner.getInformSignerAtEnd()) ) {
									Log.info("Do not inform signer " + stepSigner + " about finished"
									+ " worklow. Workflow step signer option informSignerAtEnd is set"
									+ " and false.");
									continue;
								}
								SignerMailPolicy userTypes = new SignerMailPolicy(
									stepSigner.getSignerType());

								if( userTypes.isPlaceholder() ) {
									continue;
								}
								
								// External means external type and a set external email;
								// external-type signers without one fall through to the checks
								// below.
								final boolean did_external = userTypes.isExternalSigner()
									&& (stepSigner.getExternalEmail() != null);

								// && binds tighter than ||: an external is skipped when externals
								// are off, and anyone else when signers are off.
								if( did_external && !notifyExternals || !did_external && !notifyStepSigners ) {
									continue;
								}

								HashSet<NotificationKey<Long, String, DocumentType>> emailDocuments =
									new HashSet<>();
								Long stepId = stepSigner.getStepId();
								List<EmailAttachment> stepAttachments = new ArrayList<>();

								// Attachments need the size limit to hold, at least one mask bit
								// for this audience, and the audience's attachment option.
								if( attachmentSizeExceeded == false ) {
									boolean attachDocuments;
									if(did_external) {
										attachDocuments = (externalWithDocuments
											|| externalWithSignatures
											|| externalWithReport
											|| externalWithProtocol)
											&& workflowConfig.getBooleanOption(
												"external_user_mail_documents_as_attachment");
									}
									else {
										attachDocuments = (signersWithDocuments
											|| signersWithSignatures
											|| signersWithReport
											|| signersWithProtocol)
											&& workflowConfig.getBooleanOption(
												"signer_mail_documents_as_attachment");
									}
									
									// Status 25 never gets attachments.
									if( attachDocuments && portfolioStatus != 25 ) {

										// zipAllDocuments is true for signer attachments, while
										// starter attachments below pass false.
										boolean zipAllDocuments = true;
										boolean addDocuments = did_external ? externalWithDocuments
											: signersWithDocuments;
										boolean addSignatures = did_external ? externalWithSignatures
											: signersWithSignatures;
										boolean addReport = did_external ? externalWithReport
											: signersWithReport;
										boolean addProtocol = did_external ? externalWithProtocol
											: signersWithProtocol;

										// The visible-only setting depends on step status and
										// role, external or signer.
										boolean bHideDeleteCancelledDocuments = requestContext.getAttachmentSettings()
											.isVisibleOnly( curStepStatus, did_external ? DocumentAttachments.ParticipantRole.EXTERNAL
											: DocumentAttachments.ParticipantRole.SIGNER );

										boolean archiveAfterSigning = false;

										boolean attachmentAsZip = did_external
											? workflowConfig.getBooleanOption("external_user_mail_documents_zip")
											: workflowConfig.getBooleanOption("signer_mail_documents_zip");

										// The zip option chooses one zip or separate files; both
										// record mailed documents in emailDocuments for history,
										// and both share the docs map across all recipients of
										// this task.
										if( attachmentAsZip ) {
											AttachmentFile res = DocumentAttachments.buildZipAttachment(wflPortfolioId,
												stepId, stepSigner, docs, zipAllDocuments, addDocuments, addSignatures,
												addReport, addProtocol, archiveAfterSigning, emailDocuments,
												bHideDeleteCancelledDocuments, requestContext, connection);
											stepAttachments.add(new EmailAttachment(res));
										} else {

											// Add as attachments to mail
											List<AttachmentFile> docsList = DocumentAttachments.buildAttachments(
												wflPortfolioId, stepId, stepSigner, docs, zipAllDocuments,
												addDocuments, addSignatures, addReport, addProtocol,
												emailDocuments, bHideDeleteCancelledDocuments, requestContext,
												connection);

											for (AttachmentFile hr : docsList) {
												stepAttachments.add( new EmailAttachment(hr) );
											}
										}
									}
								}

								// send email
								if( did_external ) {
									// Externals are mailed only when notifyExternal is set. With
									// download links on, the link mail replaces the status mail
									// and its attachments.
									if( BooleanUtil.isTrue(stepSigner.getNotifyExternal()) ) {
										if( Boolean.TRUE.equals(this.workflowConfig.getSendDownloadLink()) ) {
											sendDownloadLinkMail(stepSigner, portfolio, requestContext, connection);
											continue;
										}
										sendExternalStatusMail(portfolioStatus, stepSigner, stepAttachments,
											portfolio, emailDocuments, portfolioAction, requestContext, connection);
									}

									continue;
								}

								// For a SecSign user the ID comes from group membership, the user
								// id or the stored name.
								if( userTypes.isSecSignUser() ) {
									SecSignID secSignId = findSignerSecSignId(wflPortfolioId, stepSigner,
										requestContext, connection);
									IdProfile profile = null;

									// With no ID but a stored SecSign name the mail still goes out
									// with no profile, addressed through that name.
									if( secSignId == null ) {
										Log.info("Did not find a secsign id for workflow step signer "
											+ stepSigner.toDisplayString(true));
										// in case there was no user id, we may look for an email address
										if( StringUtil.isEmpty(stepSigner.getSecSignIdName()) ) {
											continue;
										}
									} else {
										profile = getUserProfile(secSignId.getName(), requestContext, connection);
									}

									sendSignerStatusMail(portfolioStatus, stepSigner, secSignId, profile,
										stepAttachments, portfolio, emailDocuments, portfolioAction,
										requestContext, connection);

									continue;
								}

								// Types that are neither external, SecSign user nor group get no
								// status mail.
								if( !userTypes.isGroupSigner() && !userTypes.isDirectoryGroupSigner() ) {
									continue;
								}

								// An override address is mailed alone, with an ExternalUserProfile
								// built from it.
								String targetEmailAddress = stepSigner.getOverrideEmailAddress();
								if( StringUtil.isNotEmpty(targetEmailAddress) ) {
									sendSignerStatusMail(portfolioStatus, stepSigner, null,
										new ExternalUserProfile(targetEmailAddress),
										stepAttachments, portfolio, emailDocuments, portfolioAction,
										requestContext, connection);
									continue;
								}

								// Every group member with a SecSign ID gets a status mail; one
								// member's failure is logged and does not stop the others.
								if ( stepSigner.getUserGroupId() != null ) {

									UserGroupDao userGroupDao = new UserGroupDao(requestContext, null);
									Long[] userIdIds = userGroupDao.findUserIdsByGroup(stepSigner.getUserGroupId(),
										connection);
									if( userIdIds != null ) {
										for( Long userIdId : userIdIds ) {

											SecSignID secSignId = getSecSignId(userIdId, requestContext, connection);
											if( secSignId == null ) {
												Log.info("Did not find a secsign id for useridid " + userIdId + " and workflow step signer "
														+ stepSigner.toDisplayString(true));
											} else {
												IdProfile profile = getUserProfile( secSignId.getName(), requestContext, connection );

												// errors for single group members are logged and skipped
												try {
													sendSignerStatusMail(portfolioStatus, stepSigner, secSignId, profile, stepAttachments, portfolio, emailDocuments, portfolioAction, requestContext, connection);
												}
												catch(final Exception ex ) {
													Log.error("Cannot send email to group member '" + secSignId + "': " + ex.getMessage());
													Log.exception(ex);
												}
											}
										}
									}
									continue;
								}

								// For a directory group each user with an email is mailed.
								if ( stepSigner.getGenericUserGroupId() != null) {

									ExtUserSearch extUserSearch = ExtUserSearchFactory.create( this.serviceFactory, this.configId)
										.withType(DirectoryType.LDAP, Integer.valueOf(14))
										.withType(DirectoryType.AZUREAD)
										.withCache(this.signatureCache)
										.forGroup(stepSigner.getGenericUserGroupId(), connection, true);

									List<ExtUserRecord> recordList = extUserSearch.findUsers(connection);
									for( ExtUserRecord userRecord: recordList ) {
										if( !userRecord.getEmail().isPresent() ) {
											continue;
										}
										String userMailAddress = userRecord.getEmail().get().toLowerCase();
										IdProfile profile = new ExternalUserProfile(userMailAddress);
										// Replace user data by data from signer.
										if (StringUtil.isNotEmpty(stepSigner.getFirstName())) {
											// The signer's own first name, last name and title win
											// over the directory values when set.
											profile.setFirstName(stepSigner.getFirstName());
										} else if( userRecord.getFirstName().isPresent() ) {
											profile.setFirstName(userRecord.getFirstName().get());
										}
										if (StringUtil.isNotEmpty(stepSigner.getLastName())) {
											profile.setLastName(stepSigner.getLastName());
										} else if( userRecord.getLastName().isPresent() ) {
											profile.setLastName(userRecord.getLastName().get());
										}
										if (StringUtil.isNotEmpty(stepSigner.getTitle())) {
											profile.setTitle(stepSigner.getTitle());
										} else if( userRecord.getTitle().isPresent() ) {
											profile.setTitle(userRecord.getTitle().get());
										}

										// No SecSign ID is passed, so the address is the profile's
										// lower-cased email and history falls back to the signer's
										// user id.
										sendSignerStatusMail(portfolioStatus, stepSigner, null, profile,
											stepAttachments, portfolio, emailDocuments, portfolioAction,
											requestContext, connection);
									}
								}
							}
						}
					}

					// build starter attachments and send
					if( portfolioStatus != 25
							&& (notifyStarter || notifyManager || notifyMailaddressOnFinish) ) {

						// The history keys and web form attachments gathered here are shared by
						// the starter, manager and observer mails.
						Set<NotificationKey<Long, String, DocumentType>> emailDocuments =
							new HashSet<>();
						List<EmailAttachment> mailAttachments = new ArrayList<EmailAttachment>();

						// get webforms from db and attach them to the mail
						try {
							// Web forms of the previous step's form instances are attached to
							// every starter, manager and observer mail; a database error aborts
							// the task.
							final FormInstanceDao formInstanceDao = new FormInstanceDao( requestContext, null);
							final List<FormInstance> formInstances =
								formInstanceDao.findByStep( previousStep.getId(), connection );
							if( !formInstances.isEmpty() ) {

								final DocumentDao documentDao = new DocumentDao( requestContext, null);
								for( final FormInstance formInstance: formInstances ) {
									final List<WorkflDocument> webDocuments =
										documentDao.findByFormInstance(formInstance.getId(), connection);

									if( webDocuments.isEmpty() ) {
										Log.warn("Form instance assigned to portfolio, but no web forms were found!");
										continue;
									}

									for( WorkflDocument webFormDoc: webDocuments ) {
										if (DocumentFormPredicate.isWebForm(webFormDoc)) {
											// Only documents that pass
											// DocumentFormPredicate.isWebForm are read and
											// attached under their file name.
											byte[] webFormData = DocumentDao.readContent( webFormDoc, 
												Integer.MAX_VALUE);
											EmailAttachment edoc = new EmailAttachment( webFormDoc.getFileName(),
												webFormData);
											mailAttachments.add(edoc);
											emailDocuments.add(new NotificationKey<Long, String, 
												DocumentType>(webFormDoc.getId(), webFormDoc.getFileName(),
												DocumentType.WEB_FORM));
										}
									}
								}
							}
						} catch (final DatabaseException ex) {
							Log.exception(ex);
							throw new WorkflowException("Error while preparing web form date "
								+ "as PDF attachments " + portfolio.getId() + " Reason: "
								+ ex.getLocalizedMessage(), ex);
						}

						// Index i pairs each switch with its recipient bit: 0 with starter 4, 1
						// with manager 8, 2 with observer 16.
						boolean[] notifications = new boolean[] { notifyStarter, notifyManager, notifyMailaddressOnFinish };
						// recipient bits: 4 starter, 8 manager, 16 observer
						int[] notificationRecipients = new int[] { 4, 8, 16 };

						for( int i = 0; i < notificationRecipients.length; i++ ) {

							if( !notifications[i] ) {
								continue;
							}

							boolean zipAttachment = true;
							boolean notifyAs = true;
							boolean visibleOnly = true;

							// Each case sets the recipients and that audience's zip, attachment
							// and visible-only settings.
							List<SecSignID> notificationGroups = null;
							switch(notificationRecipients[i]) {
							case 4:
								notificationGroups = findStarterIds(portfolio, requestContext,
									connection);
								zipAttachment = workflowConfig.getBooleanOption("workflow_starter_mail_documents_zip");
								notifyAs = workflowConfig.getBooleanOption("workflow_starter_mail_documents_as_attachment");
								visibleOnly = requestContext.getAttachmentSettings().isVisibleOnly(
									curStepStatus, DocumentAttachments.ParticipantRole.STARTER);
								break;
							case 8:
								notificationGroups = findManagerIds(portfolio, requestContext,
									connection);
								zipAttachment = workflowConfig.getBooleanOption("workflow_manager_mail_documents_zip");
								notifyAs = workflowConfig.getBooleanOption("workflow_manager_mail_documents_as_attachment");
								visibleOnly = requestContext.getAttachmentSettings().isVisibleOnly(
									curStepStatus, DocumentAttachments.ParticipantRole.MANAGER);
								break;
							case 16:
								notificationGroups = findObserverIds(portfolio, requestContext,
									connection);
								zipAttachment = workflowConfig.getBooleanOption("workflow_observer_mail_documents_zip");
								notifyAs = workflowConfig.getBooleanOption("workflow_observer_mail_documents_as_attachment");
								visibleOnly = requestContext.getAttachmentSettings().isVisibleOnly(
									curStepStatus, DocumentAttachments.ParticipantRole.OBSERVER);
								break;
							default:
								break;
							}

							// A group with no SecSign IDs is skipped.
							if( CollectionUtils.isNullOrEmpty(notificationGroups) ) {
								continue;
							}

							// Example: documents 12 is 8 plus 4, so starters and managers get
							// documents and observers do not.
							boolean addDocuments = (documents & notificationRecipients[i]) != 0;
							boolean addSignatures = (signatures & notificationRecipients[i]) != 0;
							boolean addReport = (report & notificationRecipients[i]) != 0;
							boolean addProtocol = (protocol & notificationRecipients[i]) != 0;
							List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();

							// Attachments are built only when the audience's attachment option is
							// on and some bit applies.
							if( notifyAs && (addDocuments || addSignatures || addReport || addProtocol) ) {
								boolean zipAllDocuments = false;
								boolean archiveAfterSigning = false;
								if( zipAttachment ) {
									AttachmentFile res = DocumentAttachments.buildZipAttachment(portfolio.getId(), null,
										null, docs, zipAllDocuments, addDocuments, addSignatures,
										addReport, addProtocol,	archiveAfterSigning, emailDocuments, visibleOnly,
										requestContext, connection);
									attachments.add(new EmailAttachment(res.getFileName(), res.getData()));
								} else {
									// Add as attachments to mail
									List<AttachmentFile> docsList = DocumentAttachments.buildAttachments(
										portfolio.getId(), null, null, docs, zipAllDocuments,
										addDocuments, addSignatures, addReport, addProtocol,
										emailDocuments, visibleOnly, requestContext, connection);

									for (AttachmentFile hr : docsList) {
										attachments.add(new EmailAttachment(hr));
									}
								}
							}

							// Web forms are added for every audience, even when no mask bit
							// applies.
							if( CollectionUtils.isNotEmpty(mailAttachments) ) {
								attachments.addAll(mailAttachments);
							}

							// Every status that reaches here has a template in
							// sendStatusMailToStarters, because 25 is excluded above.
							sendStatusMailToStarters(portfolioStatus, portfolio, notificationGroups,
								attachments, emailDocuments, portfolioAction, requestContext, connection);
						}
					}
				} catch (Exception ex) {
					throw new RuntimeException("SignaturePortalMailer-PortfolioStatusInformer-"
						+ ThreadNames.current() + " Reason: "
						+ ex.getMessage(), ex);
				}

				// Committed after all groups were mailed; any failure above rolls back everything.
				connection.commit();
			} catch (Exception ce) {
				Log.error("Rollback getting user contig due to: " + ce.getMessage());
				Log.exception(ce);
				try {
					connectionProvider.rollback(connection, ce);
				} catch (SQLException ex) {
					Log.exception(ex);
					Log.error("Rollback getting user config failed due to: " + ex.getMessage());
				}
				throw new WorkflowException("Can't get user config: " + ce.getMessage());
			} finally {
				try {
					connectionProvider.release(connection);
				} catch (Exception t) {
					Log.exception(t);
				}
			}

			return null;
		};
	}

	/**
	 * Starter only; managers and observers are resolved by the two methods below.
	 */
	private final List<SecSignID> findStarterIds(WorkflPortfolio portfolio, RequestContext requestContext,
		Connection connection) throws SQLException {
		return collectRecipientIds(portfolio, true, false, false, requestContext, connection);
	}

	private final List<SecSignID> findManagerIds(WorkflPortfolio portfolio, RequestContext requestContext,
		Connection connection) throws SQLException {
		return collectRecipientIds(portfolio, false, true, false, requestContext, connection);
	}

	private final List<SecSignID> findObserverIds(WorkflPortfolio portfolio, RequestContext requestContext,
		Connection connection) throws SQLException {
		return collectRecipientIds(portfolio, false, false, true, requestContext, connection);
	}

	/**
	 * Resolves the starter, manager and observer user ids of the portfolio to SecSign IDs, in that
	 * order. Ids without one are left out, and duplicates are kept.
	 */
	private final List<SecSignID> collectRecipientIds(WorkflPortfolio portfolio, boolean starters, boolean managers,
			boolean observers, RequestContext requestContext, Connection connection) throws SQLException {

		List<SecSignID> userIds = new ArrayList<SecSignID>();

		// A starter with no SecSign ID contributes nothing.
		if (starters) {
			final SecSignID userId = getSecSignId(portfolio.getStarterId(), requestContext, connection);
			if (userId != null) {
				userIds.add(userId);
			}
		}

		if (managers) {
			WorkflPfManagerDao wflPfManagerDao = new WorkflPfManagerDao(requestContext, null);
			WorkflPfManager wflPfManager = new WorkflPfManager();
			wflPfManager.setPortfolioId(portfolio.getId());
			List<WorkflPfManager> wflPfManagers = wflPfManagerDao.find(wflPfManager, connection);

			for (WorkflPfManager manager : wflPfManagers) {
				if (manager.getUserId() != null) {
					SecSignID managerId = getSecSignId(manager.getUserId(), requestContext, connection);
					if (managerId != null) {
						userIds.add(managerId);
					}
				}
			}
		}

		if (observers) {
			WorkflPfObserverDao wflPfObserverDao = new WorkflPfObserverDao(requestContext, null);
			WorkflPfObserver wflPfObserver = new WorkflPfObserver();
			wflPfObserver.setPortfolioId(portfolio.getId());
			List<WorkflPfObserver> wflPfObservers = wflPfObserverDao.find(wflPfObserver, connection);

			for (WorkflPfObserver observer : wflPfObservers) {
				if (observer.getUserId() != null) {
					SecSignID observerId = getSecSignId(observer.getUserId(), requestContext, connection);
					if (observerId != null) {
						userIds.add(observerId);
					}
				}
			}
		}

		return userIds;
	}

	/**
	 * Same selection as collectRecipientIds but returns raw user ids without resolving them.
	 */
	private static List<Long> collectRecipientUserIds(WorkflPortfolio portfolio, boolean starters, boolean managers,
		boolean observers, RequestContext requestContext, Connection connection) throws SQLException {

		List<Long> userIds = new ArrayList<Long>();

		if (starters) {
			// The starter id is added as stored, even when null, while manager and observer ids
			// are added only when set.
			userIds.add(portfolio.getStarterId());
		}

		if (managers) {
			WorkflPfManagerDao wflPfManagerDao = new WorkflPfManagerDao(requestContext, null);
			WorkflPfManager wflPfManager = new WorkflPfManager();
			wflPfManager.setPortfolioId(portfolio.getId());
			List<WorkflPfManager> wflPfManagers = wflPfManagerDao.find(wflPfManager, connection);

			for (WorkflPfManager manager : wflPfManagers) {
				if (manager.getUserId() != null) {
					userIds.add(manager.getUserId());
				}
			}
		}

		if (observers) {
			WorkflPfObserverDao wflPfObserverDao = new WorkflPfObserverDao(requestContext, null);
			WorkflPfObserver wflPfObserver = new WorkflPfObserver();
			wflPfObserver.setPortfolioId(portfolio.getId());
			List<WorkflPfObserver> wflPfObservers = wflPfObserverDao.find(wflPfObserver, connection);

			for (WorkflPfObserver observer : wflPfObservers) {
				if (observer.getUserId() != null) {
					userIds.add(observer.getUserId());
				}
			}
		}

		return userIds;
	}

	/**
	 * Builds a task that mails each closure address and the admin address configured for the
	 * status, each with an optional zip of the portfolio documents.
	 */
	public Callable<Void> createClosureTask(final List<WorkflPfClosure> closures,
		PortfolioAction portfolioAction,
		final WorkflPortfolio portfolio, final WorkflPfStep pfStep) {

		// No closures yields a task that does nothing, so the admin address is not mailed either.
		if (CollectionUtils.isNullOrEmpty(closures)) {
			return () -> null;
		}

		// handle the closure mails
		return () -> {

			Connection connection = null;
			RequestContext requestContext = RequestContext.current();
			RequestContext.DbPool connectionProvider = requestContext.getDbPool();

			try {
				connection = connectionProvider.getConnection();
				connection.setAutoCommit(false);

				try {
					// initialize thread
					requestContext.initThread();

					// The status selects the admin address and its attachment options below.
					int portfolioStatus = portfolioAction.getStatusId();
					boolean attachmentSizeExceeded = checkAttachmentSize(portfolio, requestContext,
						connection);

					// Build mail lists before doing anything with attachments.
					Map<String, List<EmailAttachment>> mailStructure = new HashMap<String, List<EmailAttachment>>();
					// Keyed by address, so a later closure with the same address replaces an
					// earlier one's link, title and subject.
					Map<String, String> linkStructure = new HashMap<String, String>();
					Map<String, String> titleStructure = new HashMap<String, String>();
					Map<String, String> subjectStructure = new HashMap<String, String>();

					// Prepare build documents and attachments, only build those when needed
					HashMap<String, AttachmentFile> preparedDocuments = new HashMap<String, AttachmentFile>();

					// Holds all attachments with added names of documents
					HashSet<NotificationKey<Long, String, DocumentType>> emailDocuments = new HashSet<>();

					// Each closure is turned into an attachment list and link, title and subject
					// entries under its address.
					for( WorkflPfClosure pfClosure : closures ) {

						// Closures without an address are skipped with a warning.
						String email = pfClosure.getEmailAddress();
						if( StringUtil.isEmpty(email) ) {
							Log.warn("WorkflClosure for workflow portfolio with ID '" + portfolio.getId()
								+ "' has an empty email address.");
							continue;
						}

						Log.info("Send email about finished workflow in workflow portfolio step '"
							+ pfStep.getId() + "' to email address '" + email + ".");
						List<EmailAttachment> emailList = new LinkedList<EmailAttachment>();
						boolean addDocuments = BooleanUtil.isTrue(pfClosure.getAddDocuments());
						boolean addSignatures = BooleanUtil.isTrue(pfClosure.getAddSignatures());
						boolean addReport = BooleanUtil.isTrue(pfClosure.getAddReport());
						boolean addProtocol = BooleanUtil.isTrue(pfClosure.getAddProtocol());

						// Closure zips are always built with the visible-only flag set.
						boolean bHideDeleteOrCancelledDocuments = true;

						// The zip is built only when the size limit holds and the closure asks for
						// at least one content kind.
						if( !attachmentSizeExceeded && (addDocuments || addSignatures || addReport || addProtocol) ) {
							AttachmentFile attachmentFile = DocumentAttachments.buildZipAttachment(portfolio.getId(), null,
								null, preparedDocuments, false, addDocuments, addSignatures,
								addReport, addProtocol, false, emailDocuments,
								bHideDeleteOrCancelledDocuments, requestContext, connection);
							emailList.add(new EmailAttachment(attachmentFile.getFileName(),
								attachmentFile.getData()));
						}
						// A later closure with the same address replaces this attachment list.
						mailStructure.put(email, emailList);
						linkStructure.put(email, pfClosure.getLink());
						titleStructure.put(email, pfClosure.getTitle());
						subjectStructure.put(email, pfClosure.getSubject());
					}

					// add admin giving the message
					boolean addDocuments = false;
					// Statuses outside the switch leave adminEmail null, so no admin mail is
					// added.
					boolean addSignatures = true;
					boolean addReport = true;
					boolean addProtocol = true;
					boolean visibleOnly = true;
					String adminEmail = null;

					// check for status to send document for correct infos
					switch (portfolioStatus) {
					// Finish reads typed configuration getters; cancel and error read named
					// boolean options.
					case 3:
					case 11:
						adminEmail = workflowConfig.getMailAddressOnFinish();
						addDocuments = BooleanUtil.isTrue(workflowConfig.getFinishMailAddDocuments());
						addSignatures = BooleanUtil.isTrue(workflowConfig.getFinishMailAddSignatures());
						addReport = BooleanUtil.isTrue(workflowConfig.getFinishMailAddReport());
						addProtocol = BooleanUtil.isTrue(workflowConfig.getFinishMailAddProtocol());
						break;
					case 4:
					case 19:
					case 33:
						adminEmail = workflowConfig.getMailAddressOnCancel();
						addDocuments = workflowConfig.getBooleanOption("mailaddressoncancl_adddocuments");
						addSignatures = workflowConfig.getBooleanOption("mailaddressoncancl_addsignatures");
						addReport = workflowConfig.getBooleanOption("mailaddressoncancl_addvrfyreport");
						addProtocol = workflowConfig.getBooleanOption("mailaddressoncancl_addprotocol");
						break;
					case 5:
					case 8:
					case 9:
					case 41:
						adminEmail = workflowConfig.getMailAddressOnError();
						addDocuments = workflowConfig.getBooleanOption("mailaddressonerror_adddocuments");
						addSignatures = workflowConfig.getBooleanOption("mailaddressonerror_addsignatures");
						addReport = workflowConfig.getBooleanOption("mailaddressonerror_addvrfyreport");
						addProtocol = workflowConfig.getBooleanOption("mailaddressonerror_addprotocol");
						break;
					default:
						break;
					}

					// The admin address gets its own zip built with the visible-only flag.
					if( !StringUtil.isEmpty(adminEmail) ) {
						List<EmailAttachment> attachmentList = new LinkedList<EmailAttachment>();
						if( !attachmentSizeExceeded
							&& (addDocuments || addSignatures || addReport || addProtocol) ) {
							AttachmentFile attachmentFile = DocumentAttachments.buildZipAttachment(portfolio.getId(), null,
								null, preparedDocuments, false, addDocuments, addSignatures,
								addReport, addProtocol, false, emailDocuments, visibleOnly, requestContext,
								connection);
							attachmentList.add(new EmailAttachment(attachmentFile.getFileName(),
								attachmentFile.getData()));
						}

						// An admin address equal to a closure address replaces that closure's
						// attachments, while its link, title and subject stay from the closure.
						mailStructure.put(adminEmail, attachmentList);
					}

					// Each address gets exactly one mail.
					if( !mailStructure.isEmpty() ) {
						for( Map.Entry<String, List<EmailAttachment>> mailStructureEntry : mailStructure
							.entrySet() ) {

							String emailAddress = mailStructureEntry.getKey();
							List<EmailAttachment> attachments = mailStructureEntry.getValue();

							// The closure title becomes sendClosureMail's subject parameter and
							// the subject its note; sendClosureMail then passes them to sendEmail
							// as caption and subject.
							sendClosureMail(portfolioStatus, emailAddress,
								linkStructure.get(emailAddress), titleStructure.get(emailAddress),
								subjectStructure.get(emailAddress), attachments, portfolio, pfStep,
								emailDocuments, requestContext, connection);
						}
					} else {
						Log.info("Found no email address for closures or in the workflow configuration "
							+ "to send documents from portfolio with ID '" + portfolio.getId()
							+ "' for workflow portfolio status '"
							+ PortfolioStatusText.getName(portfolioStatus) + "'.");
					}
				} catch (Exception ex) {
					throw new RuntimeException("SignaturePortalMailer-Closures-"
						+ ThreadNames.current() + " Reason: "
						+ ex.getMessage(), ex);
				}

				connection.commit();
			} catch (Exception ce) {
				Log.error("Rollback getting user contig due to: " + ce.getMessage());
				Log.exception(ce);
				try {
					connectionProvider.rollback(connection, ce);
				} catch (SQLException ex) {
					Log.exception(ex);
					Log.error("Rollback getting user config failed due to: " + ex.getMessage());
				}
				throw new WorkflowException("Can't get user config: " + ce.getMessage());
			} finally {
				try {
					connectionProvider.release(connection);
				} catch (Exception e) {
					Log.exception(e);
				}
			}

			return null;
		};
	}

	/**
	 * Sends one closure mail to a bare address and records it with every document mailed by the
	 * task.
	 */
	private final void sendClosureMail( final int portfolioStatus, String emailAddress,
		String url, String subject, String note, List<EmailAttachment> attachmentsList,
		WorkflPortfolio portfolio, WorkflPfStep wflStep,
		final Set<NotificationKey<Long, String, DocumentType>> emailDocuments,
		RequestContext requestContext, Connection connection)
		throws SQLException, WorkflowException, ApiException {

		// decide which template has to be used
		int messageId;
		// 4, 19 and 33 use template 21, 5, 8, 9 and 41 use 20, and every other status, for example
		// 3 or 11, uses 19.
		switch (portfolioStatus) {
		case 4:
		case 19:
		case 33:
			messageId = 21;
			break;
		case 5:
		case 8:
		case 9:
		case 41:
			messageId = 20;
			break;
		default:
			messageId = 19;
			break;
		}

		// The recipient is the bare address, with no profile and no user id.
		EmailRecipient prot_recipient = EmailRecipient.ofAddress( emailAddress );

		// Closure mails always use the external language, or -1 when none is configured.
		int languageId = (workflowConfig.getExternalLanguageId() != null) ? workflowConfig.getExternalLanguageId() : -1;
		Map<String, String> replacements = buildPlaceholders(portfolio, null, prot_recipient.getUserName(),
			languageId, true, requestContext, connection);
		replacements.put("DOCUMENT_NAMES", CollectionUtils.joinToString(getDocumentNames(portfolio,
			requestContext, connection), ", "));
		replacements.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.joinToString(
			getInvalidatedDocumentNames(portfolio, requestContext, connection), ", "));

		EmailResult emailResult = sendEmail( portfolio, messageId, languageId, prot_recipient,
			url, subject, note, attachmentsList, replacements, null, connection );
		// emailDocuments is shared by all closure mails of the task, so each mail's history rows
		// list every document mailed in that task.
		recordEmailHistory(prot_recipient, EmailType.CLOSURE, emailDocuments, null,
			emailResult.getMessageId(), portfolio.getId(), wflStep.getId(), requestContext, connection);
	}

	// HELPER ==========================================================================================================

	/**
	 * Gets a workflow context from DB. The context is cached in {@link #workflowContextsById} for avoiding multiple
	 * database connections for the same ID.
	 *
	 * @param id The ID.
	 * @param requestContext Server's current context.
	 * @param connection for accessing database.
	 * @return The workflow context or null if the context could not be found.
	 */
	private final WorkflowContext getWorkflowContext(final Long id, RequestContext requestContext,
			Connection connection) {

		// Contexts are cached by id for this instance.
		WorkflowContext ctx = workflowContextsById.get(id);
		if (ctx == null) {
			WorkflowContextDao wflContextDao = new WorkflowContextDao(requestContext, null);
			try {
				ctx = wflContextDao.findContext(id, this.configId, connection);
			} catch (Exception ex) {
				Log.exception(ex);
			}

			// A failure is logged and null is stored; since a stored null reads as missing, the
			// next call queries again.
			workflowContextsById.put(id, ctx);
		}

		return ctx;
	}

	/**
	 * Gets a workflow step from DB. The step is cached in {@link #stepsById} for avoiding multiple database connections
	 * for the same ID.
	 *
	 * @param stepId The ID.
	 * @param requestContext Server's current context.
	 * @param connection for accessing database.
	 * @return The step or null if the step could not be found.
	 */
	private final WorkflPfStep getWorkflowStep(final Long stepId, RequestContext requestContext,
			Connection connection) {

		// This cache holds single steps found by id, separate from stepsByStepId, which holds
		// steps linked to neighbours and signers.
		WorkflPfStep step = stepsById.get(stepId);
		if (step == null) {
			WorkflPfStepDao wflStepDao = new WorkflPfStepDao(requestContext, null);
			try {
				step = wflStepDao.findById(stepId, connection);
			} catch (Exception ex) {
				Log.exception(ex);
			}

			// A null result is stored too and looked up again next time, as in getWorkflowContext.
			stepsById.put(stepId, step);
		}

		return step;
	}

	/**
	 * Gets all portfolio documents. Documents will be cached in {@link #documentsByPortfolioId} for
	 * avoiding multiple database connections for the same portfolio ID.
	 * 
	 * @param wflPortfolio                  The portfolio, must not be null.
	 * @return The documents of the portfolio.
	 * @throws ApiException If no documents were found.
	 * @throws SQLException
	 * @throws WorkflowException
	 */
	private final List<WorkflDocument> getPortfolioDocuments(WorkflPortfolio wflPortfolio,
		RequestContext requestContext, Connection connection)
		throws ApiException, WorkflowException, SQLException {

		// The cache is keyed by portfolio id and filled once per instance.
		List<WorkflDocument> documents = documentsByPortfolioId.get(wflPortfolio.getId());
		if (documents == null) {
			DocumentDao wflDocDao = new DocumentDao(requestContext, null);
			documents = wflDocDao.findDocuments(wflPortfolio.getId(), Collections.emptyList(), connection);
			// A portfolio without documents throws ApiException, so every document-name
			// placeholder call fails for it.
			if (CollectionUtils.isNullOrEmpty(documents)) {
				throw new ApiException("No documents found for workflow portfolio " + " with ID '"
					+ wflPortfolio.getId() + "'.", 500);
			}
			documentsByPortfolioId.put(wflPortfolio.getId(), documents);
		}

		return documents;
	}

	private final List<String> getDocumentNames(WorkflPortfolio wflPortfolio,
			RequestContext requestContext, Connection connection)
		throws ApiException, WorkflowException, SQLException {

		// Names of all portfolio documents, without step, visibility or validity filtering.
		return DocumentAttachments.getDocumentNames(this.getPortfolioDocuments(wflPortfolio,
			requestContext, connection));
	}

	private final List<String> getInvalidatedDocumentNames(WorkflPortfolio wflPortfolio,
		RequestContext requestContext, Connection connection)
		throws ApiException, WorkflowException, SQLException {

		List<WorkflDocument> wflDocuments = getPortfolioDocuments(wflPortfolio,
			requestContext, connection);

		List<WorkflDocument> docs = new LinkedList<>(wflDocuments);
		// A copy is filtered to keep the cached list intact; documents whose valid flag passes
		// BooleanUtil.isNotFalse are dropped, leaving those marked not valid.
		docs.removeIf( doc -> BooleanUtil.isNotFalse(doc.getValid()) );

		return DocumentAttachments.getDocumentNames(docs);
	}

	public List<String> getCachedDocumentNames( WorkflPortfolio wflPortfolio, Long wflPfStepId,
		boolean isVisibilityRelevant, boolean isSignabilityRelevant, RequestContext requestContext,
		Connection connection ) throws ApiException, WorkflowException, SQLException {

		// Example key: portfolio 5, step 9, visible true, signable false gives "5@9
		// (visibleOnly=true, signableOnly=false)"; a null step appears as "null".
		String cacheId = wflPortfolio.getId() + "@" + wflPfStepId + " (visibleOnly="
			+ isVisibilityRelevant + ", signableOnly=" + isSignabilityRelevant + ")";

		// The cache holds resolved document lists, not names, so other methods with the same key
		// reuse them.
		List<WorkflDocument> names = (List<WorkflDocument>) this.documentNamesCache.get(cacheId);
		if( names == null ) {
			// The flags are passed to resolve as signability then visibility, the reverse of this
			// method's parameter order.
			names = DocumentAttachments.resolve( this.getPortfolioDocuments(wflPortfolio, requestContext,
				connection),
				wflPortfolio, wflPfStepId, isSignabilityRelevant, isVisibilityRelevant,
				requestContext, connection);
			this.documentNamesCache.put(cacheId, names);
		}
		// Names are derived from the cached list on every call.
		return DocumentAttachments.getDocumentNames(names);
	}

	private final List<String> getVisibleDocumentNames( WorkflPortfolio wflPortfolio, Long wflPfStepId,
		boolean isVisibilityRelevant, boolean isSignabilityRelevant, RequestContext requestContext,
		Connection connection ) throws ApiException, WorkflowException, SQLException {

		// Same key and cache as getCachedDocumentNames, so both share one resolved list per
		// portfolio, step and flag combination.
		String cacheId = wflPortfolio.getId() + "@" + wflPfStepId + " (visibleOnly="
			+ isVisibilityRelevant + ", signableOnly=" + isSignabilityRelevant + ")";

		List<WorkflDocument> names = (List<WorkflDocument>) this.documentNamesCache.get(cacheId);
		if( names == null ) {
			names = DocumentAttachments.resolve( this.getPortfolioDocuments(wflPortfolio, requestContext,
				connection),
				wflPortfolio, wflPfStepId, isSignabilityRelevant, isVisibilityRelevant,
				requestContext, connection);
			this.documentNamesCache.put(cacheId, names);
		}

		LinkedList<WorkflDocument> namesSet = new LinkedList<>(names);
		// A copy drops documents whose valid flag passes BooleanUtil.isNotFalse, as in
		// getInvalidatedDocumentNames, and the cached list stays whole.
		namesSet.removeIf( n -> BooleanUtil.isNotFalse( n.getValid() ) );
		return DocumentAttachments.getDocumentNames(namesSet);
	}

	/**
	 * Adds the lower-case address to the collection if it is not in there yet.
	 *
	 * @return {@code true} if the address was already in the collection.
	 */
	private static boolean addIfNotInformed( Collection<String> localCollection, String emailAddress ) {
		// Empty addresses are never recorded and report not informed, so callers check for empty
		// addresses before this.
		if( StringUtil.isEmpty(emailAddress) ) {
			return false;
		}
		final String email = emailAddress.toLowerCase();
		final boolean alreadyInformed = localCollection.contains( email );
		if( !alreadyInformed ) {
			localCollection.add( email );
		}
		return alreadyInformed;
	}

	private final SecSignID getStarterSecSignId(WorkflPortfolio portfolio,
		RequestContext requestContext, Connection connection)
		throws SQLException {

		// Goes through the id cache, so repeated starter lookups hit the database once.
		return getSecSignId( portfolio.getStarterId(), requestContext, connection );
	}

	private final SecSignID findSignerSecSignId(final Long pfId, final WflPfStepSigner signer,
			RequestContext requestContext, Connection connection) throws SQLException, WorkflowException {

		// A group signer gets the member user id that GroupMemberDao finds for portfolio and step;
		// a generic group signer gets none; any other signer uses its own user id.
		Long userIdForSecSignId = null;
		if (signer.getUserGroupId() != null) {
			Long signerStepId = signer.getStepId();
			GroupMemberDao groupMemberDao = new GroupMemberDao(requestContext, null);
			userIdForSecSignId = groupMemberDao.findSignerUserId(pfId, signerStepId, connection);
		} else if (signer.getGenericUserGroupId() == null) {
			if (signer.getUserIdId() != null) {
				userIdForSecSignId = signer.getUserIdId();
			}
		}

		if (userIdForSecSignId != null) {
			return getSecSignId(userIdForSecSignId, requestContext, connection);
		}
		// Falls back to the stored SecSign name, for example for generic group signers.
		if (signer.getSecSignIdName() != null) {
			return findSecSignIdByName( signer.getSecSignIdName(), requestContext, connection );
		}

		return null;
	}

	private final EmailRecipient resolveRecipient( final String userLoginId, RequestContext requestContext,
			Connection connection) throws SQLException, WorkflowException {
		// Loads the profile by SecSign name and builds the recipient from it.
		return resolveRecipientWithProfile( userLoginId,
			getUserProfile(userLoginId, requestContext, connection), connection );
	}

	private final EmailRecipient resolveRecipientWithProfile(final String userLoginId, IdProfile profile,
		Connection connection) throws SQLException, WorkflowException {

		// The address is the profile address or, when allowed, the login name itself.
		return EmailRecipient.create( userLoginId, profile, resolveEmailAddress( userLoginId, profile));
	}

	private final EmailRecipient resolveExternalRecipient( final WflPfStepSigner signer ) {

		// A null signer gives an empty recipient, so callers find no address and skip the mail.
		if( signer == null ) {
			return new EmailRecipient();
		}
		// The signer's email is the address, with the signer's names for the display name.
		EmailRecipient r = EmailRecipient.ofAddress( signer.getEmail() );
		r.setFirstName( signer.getFirstName() );
		r.setLastName( signer.getLastName() );
		return r;
	}
	
	private final SecSignID getSecSignId(final Long secSignUserId, RequestContext requestContext,
			Connection connection) throws SQLException {

		// Hits are cached under both the id and the lower-case name; misses are not cached and
		// query again.
		SecSignID secSignID = secSignIdsById.get(secSignUserId);
		if (secSignID == null) {
			SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, null);
			secSignID = secSignIdDao.findByUserId(secSignUserId, connection);
			if (secSignID == null) {
				return null;
			}

			secSignIdsById.put(secSignUserId, secSignID);
			// Lets findSecSignIdByName find this ID without a query, whatever the case of the
			// name.
			secSignIdsByName.put(secSignID.getName().toLowerCase(), secSignID);
		}

		return secSignID;
	}

	private final SecSignID findSecSignIdByName(final String name, RequestContext requestContext,
			Connection connection) throws SQLException, WorkflowException {

		if (name == null) {
			return null;
		}

		// The cache lookup ignores case, while the database query uses the name as given.
		SecSignID secSignID = secSignIdsByName.get( name.toLowerCase() );
		if( secSignID == null ) {
			SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, null);
			secSignID = secSignIdDao.findByName(name,
				connection);
			if (secSignID == null) {
				return null;
			}

			// Cached under the ID's own user id, so getSecSignId finds it too.
			secSignIdsById.put(secSignID.getUserIdId(), secSignID);
			secSignIdsByName.put(secSignID.getName().toLowerCase(), secSignID);
		}

		return secSignID;
	}

	private final UserId getUserId(final Long userId, RequestContext requestContext, 
		Connection connection) throws SQLException, WorkflowException {
		// Ids whose lookup threw are never queried again; ids simply not found are queried on each
		// call.
		if ( this.failedUserIds.contains(userId) ) {
			return null;
		}
		UserId userIdObj = userIdsById.get(userId);
		if( userIdObj == null ) {
			final DeleteUserIdService dao = new DeleteUserIdService( requestContext, null);
			try {
				userIdObj = dao.findUserId(userId, connection);
			}
			catch( final Exception ex ) {
				Log.exception(ex);
				failedUserIds.add(userId);
			}
			if (userIdObj != null) {
				// User ids of type 4 get their PIN attached before caching.
				if (userIdObj.getUserIdTypeId().intValue() == 4) {
					// add PIN info
					userIdObj.setPin(new PinAccountService(requestContext, null).findPin(userIdObj.getId(),
						userIdObj.getOrgId(), connection));
				}
				userIdsById.put(userId, userIdObj);
			}
		}

		return userIdObj;
	}

	private final IdProfile getUserProfile(String secsignId, RequestContext requestContext, 
			Connection dbConnection) throws SQLException, WorkflowException {

		// Lookup order: cache, database profile through the SecSign ID, Azure when enhanced
		// username handling is on, then LDAP connectors.
		IdProfile profile = profilesByName.get(secsignId.toLowerCase());
		if (profile == null) {
			// Names without a SecSign ID skip the database profile and go to the directory
			// lookups.
			SecSignID secSignId = findSecSignIdByName(secsignId, requestContext, dbConnection);
			if( secSignId != null ) {
				IdProfileDao idProfileDao = new IdProfileDao(requestContext, null);
				profile = idProfileDao.find(secSignId, dbConnection);
			}

			if( profile == null ) {
				// we did not find the user in the database -> so check with the Azure AD backend if
				// we can get user profile data from there

				if( this.serviceFactory instanceof AzureServiceFactory ) {
					// Only an AzureServiceFactory offers this lookup; its failures are logged and
					// the search moves on to LDAP.
					AzureServiceFactory azureSF = (AzureServiceFactory) this.serviceFactory;
					final boolean enhancedUserNameHandling = azureSF.getAzureSettings().isEnhancedUserNameHandling();
					if( enhancedUserNameHandling ) {
						AzureUserLookup userLookup = azureSF.getUserLookup();
						if( null != userLookup ) {
							try {
								Log.info("Looking for user data of '" + secsignId
									+ "' in Azure since this user has never logged in here before and hence has no profile here.");
								profile = userLookup.lookupProfile(secsignId);
								if( null == profile ) {
									Log.warn("No user '" + secsignId
										+ "' in Azure found. Therefore no profile data about this user is available from Azure.");
								} else {
									Log.info("User profile data of '" + secsignId
										+ "' have been retrieved from Azure since this user has never logged in here before and hence has no profile here.");
								}
							}
							catch( Exception ex ) {
								Log.error("Could not look up the user profile data of '" + secsignId
									+ "' in Azure: " + ex.getMessage());
								Log.exception(ex);
							}
						}
					}
				}

				if( null == profile ) {
					// we did not find the user in the database -> so check with the LDAP server if
					// we can get user profile data from there
					List<LdapConnector> ldapConAdvList = null;
					List<LdapConnector> ldapConList = null;
	
					// Connectors of the kinds 14 and 3 for this organisation are fetched; a
					// failure is logged and leaves those lists empty.
					LdapConnectorDao ldapConnectorDao = new LdapConnectorDao(requestContext, null);
					try {
						ldapConAdvList = ldapConnectorDao.findConnectors(
							14, this.configId, dbConnection);
						ldapConList = ldapConnectorDao.findConnectors(3,
								this.configId, dbConnection);
					} catch (Exception ex) {
						Log.error("Could not get LDAP connectors to look up the e-mail address of the"
							+ " workflow user '" + secsignId + "': " + ex.getMessage());
						Log.exception(ex);
					}
	
					List<LdapConnector> ldapConnectorList = new ArrayList<LdapConnector>();
					if (ldapConAdvList != null) {
						ldapConnectorList.addAll(ldapConAdvList);
					}
					if (ldapConList != null) {
						ldapConnectorList.addAll(ldapConList);
					}
	
					for (LdapConnector ldapConnector : ldapConnectorList) {
						Log.info("Looking for user data of '" + secsignId
								+ "' at the LDAP server at " + ldapConnector.getHost()
								+ " since this user has never logged in here before and hence has no profile here.");
	
						String userNameAttribute = null;
						ExtLdapDir dirInfo = ldapConnector.getExtLdapDir();
						if (null == dirInfo) {
							Log.error( "Signature portal mailer: The ldapConnector for "
								+ ldapConnector.getHost() + " does not have an ExtLdapDir object.");
							userNameAttribute = "sAMAccountName";
						} else if (StringUtil.isEmpty(dirInfo.getUserNameAttribute())) {
							userNameAttribute = "sAMAccountName";
						}
	
						List<LdapUserEntry> users = null;
						try {
							// A failing LDAP search aborts with WorkflowException, unlike a
							// failing connector fetch.
							users = ldapConnector.searchUsers(secsignId, true);
						} catch (Exception ex) {
							Log.exception(ex);
							throw new WorkflowException("Could not look up the user '" + secsignId
									+ "' at the LDAP server: " + ex.getMessage());
						}
	
						// With several matches across all connectors the profile found last is
						// kept.
						for (LdapUserEntry user : users) {
							profile = user.getProfile();
							Log.debug("Found user's '" + secsignId + "' data at the LDAP server: '"
									+ profile.getFirstName() + "', '" + profile.getLastName() + "', '"
									+ profile.getEmailAddress() + "'.");
						}
					}
				}
			}
		}

		// The result, possibly null, is stored under the lower-case name; a stored null reads as
		// missing, so the lookup runs again next time.
		profilesByName.put(secsignId.toLowerCase(), profile);

		return profile;
	}

	
	/**
	 * Loads the profile of each name through getUserProfile and, when an address is forced, writes
	 * it into each profile.
	 */
	private final Map<String, IdProfile> getUserProfiles( Set<String> secsignIds, String forceUserMailAddr,
			RequestContext requestContext, Connection dbConnection) throws SQLException, WorkflowException {

		Map<String, IdProfile> userProfiles = new HashMap<>();
		if( secsignIds != null ) {
			for( String id: secsignIds ) {
				IdProfile profile = getUserProfile(id, requestContext, dbConnection);
				// The forced address overwrites the profile address, so every group member's mail
				// goes to it.
				if( !StringUtil.isEmpty(forceUserMailAddr) ) {
					profile.setEmailAddress(forceUserMailAddr);
				}
				userProfiles.put(id, profile);
			}
		}
		return userProfiles;
	}

	private final String resolveEmailAddress( String userLoginId, IdProfile profile )
		throws WorkflowException {
		String emailAddress = (profile != null) ? profile.getEmailAddress() : null;
		if( StringUtil.isEmpty(emailAddress)
			&& workflowConfig.isUseUsernameAsEmail() && !StringUtil.isEmpty(userLoginId) ) {
			Log.info("Did not find an email address for user '" + userLoginId
				+ "' but will use the username as email address as it is set in the workflow config.");
			// The DNS check is switched by the dnscheck_email_address option.
			if( PinGenerator.isValidEmail(userLoginId,
				this.workflowConfig.getBooleanOption("dnscheck_email_address"), false ) ) {
				emailAddress = userLoginId;
			} else {
				Log.info("User name '" + userLoginId + "'"
					+ " is not an email address. Cannot use it to inform signer.");
			}
		}

		return emailAddress;
	}

	private final Long getWorkflowConfigIdForPortfolio(
		WorkflPortfolio portfolio, RequestContext requestContext, Connection connection) {
		if ( portfolio == null ) return null;

		// The context's config id comes first, then the portfolio's own config id, else null.
		if( portfolio.getContextId() != null ) {
			final WorkflowContext wflContext = getWorkflowContext(portfolio.getContextId(),
				requestContext, connection);
			if( wflContext != null ) {
				return wflContext.getConfigId();
			}
		}

		if( portfolio.getConfigId() != null ) {
			return portfolio.getConfigId();
		}

		return null;
	}

	private final int getLanguageId(final IdProfile recipientProfile) {
		int languageId = (recipientProfile != null) ? LanguageCodes.getId(recipientProfile.getLanguage())
				: -1;
		// Example: an unknown profile language maps below 1, so the configured default is used, or
		// -1 when there is none.
		if (languageId < 1) {
			Log.info("Did not find any language in user profile. Use workflow configuration default value "
					+ workflowConfig.getDefaultLanguageId());
			languageId = (workflowConfig.getDefaultLanguageId() != null) ? workflowConfig.getDefaultLanguageId() : -1;
		}
		return languageId;
	}

	private final List<WflPfStepSigner> getStepSigners(WorkflPortfolio wflPortfolio, 
			final Long stepId, RequestContext requestContext, Connection connection)
		throws WorkflowException, SQLException, ApiException {

		// On a miss all steps of the portfolio are loaded and linked at once.
		WorkflPfStep step = stepsByStepId.get(stepId);
		if (step == null) {
			loadWorkflowSteps( wflPortfolio, requestContext, connection );
			step = stepsByStepId.get(stepId);
		}

		// Null when the step is not in the portfolio.
		return (step != null) ? step.getSigners() : null;
	}

	/**
	 * Get previous signers of step. If no previous WorkflStep exists, null is returned.
	 * 
	 * @param wflPortfolio
	 * @param stepId
	 * @param requestContext
	 * @param connection
	 * @return
	 * @throws ApiException
	 * @throws WorkflowException 
	 * @throws SQLException
	 */
	private final List<WflPfStepSigner> getPreviousSigners(WorkflPortfolio wflPortfolio, 
		final Long stepId, RequestContext requestContext, Connection connection)
		throws ApiException, WorkflowException, SQLException {

		// Loads the linked steps on a miss; the first step has no previous step and gives null.
		WorkflPfStep step = stepsByStepId.get(stepId);
		if (step == null) {
			loadWorkflowSteps( wflPortfolio, requestContext, connection );
			step = stepsByStepId.get(stepId);
		}

		// A step without a predecessor yields null, which callers treat as no signers.
		if( (step == null) || (step.getPreviousStep() == null) ) {
			return null;
		}

		return step.getPreviousStep().getSigners();
	}

	private final List<WflPfStepSigner> getNextSigners(WorkflPortfolio wflPortfolio, 
			final Long stepId, RequestContext requestContext, Connection connection)
		throws WorkflowException, SQLException, ApiException {

		// Same lazy loading; the last step has no next step and gives null.
		WorkflPfStep step = stepsByStepId.get(stepId);
		if (step == null) {
			loadWorkflowSteps( wflPortfolio, requestContext, connection );
			step = stepsByStepId.get(stepId);
		}

		if ((step == null) || (step.getNextStep() == null)) {
			return null;
		}

		return step.getNextStep().getSigners();
	}

	/**
	 * Loads every step of the portfolio, links each to its neighbours in the order returned and
	 * attaches each step's signers, caching the steps by id.
	 */
	private final void loadWorkflowSteps(WorkflPortfolio wflPortfolio, RequestContext requestContext,
			Connection connection) throws WorkflowException, SQLException, ApiException {
		WorkflPfStepDao wflPfStepDao = new WorkflPfStepDao(requestContext, null);
		List<WorkflPfStep> steps = wflPfStepDao.findByPortfolio(wflPortfolio.getId(),
			connection);
		// A portfolio without steps throws ApiException, which the neighbour lookups in
		// addRemovePlaceholders catch and log.
		if (steps.isEmpty()) {
			throw new ApiException( "Could not get next workflow step. No workflow steps found in "
				+ "workflow portfolio with ID '" + wflPortfolio.getId() + "'.",
				500);
		}

		SignerDao wflPfStepSignerDao = new SignerDao(requestContext, null);
		int stepsSize = steps.size();

		// Example for steps [A, B, C]: A has no previous step and next B, B has previous A and
		// next C, C has previous B and no next step.
		for (int i = 0; i < stepsSize; i++) {
			WorkflPfStep step = steps.get(i);

			if (i == 0) {
				step.setPreviousStep((WorkflPfStep) null);
				if (stepsSize > 1) {
					step.setNextStep(steps.get(1));
				} else {
					step.setNextStep((WorkflPfStep) null);
				}
			} else if (i >= stepsSize) {
				step.setPreviousStep(steps.get(i - 1));
				step.setNextStep((WorkflPfStep) null);
			} else {
				step.setPreviousStep(steps.get(i - 1));
				if (stepsSize > i + 1) {
					step.setNextStep(steps.get(i + 1));
				} else {
					step.setNextStep((WorkflPfStep) null);
				}
			}

			// One signer query per step; the list is copied before it is set on the step.
			List<WflPfStepSigner> stepSigners = wflPfStepSignerDao.findByStepAndPortfolio(
				step.getId(), wflPortfolio.getId(), connection);
			step.setSigners(new ArrayList<WflPfStepSigner>(stepSigners));

			stepsByStepId.put(step.getId(), step);
		}
	}

	/**
	 * Builds the common placeholder map without a starter SecSign ID, so starter placeholders come
	 * from the portfolio's starter.
	 */
	public Map<String, String> buildPlaceholders( WorkflPortfolio portfolio,
			Long step, String contextId, int languageId, boolean singlePortfolioMail,
			RequestContext requestContext, Connection connection )
		throws WorkflowException, SQLException {

		return buildPlaceholderMap(portfolio, step, contextId, languageId, singlePortfolioMail, null,
			requestContext, connection);
	}

	/**
	 * Builds the placeholders shared by most mails: the workflow name, dates, step action, links,
	 * starter data and notes. contextId is the recipient's user name used in links.
	 */
	private final Map<String, String> buildPlaceholderMap( WorkflPortfolio portfolio,
			Long step, String contextId, int languageId, boolean singlePortfolioMail, SecSignID starterSecSignId,
			RequestContext requestContext, Connection connection )
		throws WorkflowException, SQLException {

		Map<String, String> replacements = new HashMap<String, String>();

		// Without a step id there is no step, so the action is empty, the links fall back to the
		// dashboard and no notes are added.
		WorkflPfStep wflStep = (step != null) ? getWorkflowStep(step, requestContext, connection) : null;

		replacements.put("WORKFLOW_NAME", portfolio.getName());

		// formatting entities
		String formatTag = LanguageCodes.getCode(languageId);
		// An unknown language id gives null and English formatting.
		if (formatTag == null) {
			formatTag = "en";
		}
		// Dates use LONG date and time style in the language locale.
		final java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(
			java.text.DateFormat.LONG, java.text.DateFormat.LONG, new Locale(formatTag));

		// workflow related fields

		if (portfolio.getCreated() != null) {
			replacements.put("WORKFLOW_CREATE_DATE", df.format(portfolio.getCreated()));
		} else {
			replacements.put("WORKFLOW_CREATE_DATE", "");
		}

		if (portfolio.getStartedDate() != null) {
			replacements.put("WORKFLOW_START_DATE", df.format(portfolio.getStartedDate()));
		} else {
			replacements.put("WORKFLOW_START_DATE", "");
		}

		// Action ids of the step's template step are turned into texts and joined with a comma and
		// space.
		if (wflStep != null) {
			final String languageTag = formatTag;
			final String workflowActionTxt = new StepActionDao(requestContext, null)
				.findActionIds(wflStep.getTemplateStepId(), connection).stream()
				.map(actionId -> ActionText.getActionText(actionId.intValue(), languageTag, this.configId))
				.collect(Collectors.joining(", "));
			replacements.put("WORKFLOW_ACTION", workflowActionTxt);
		} else {
			replacements.put("WORKFLOW_ACTION", "");
		}

		java.text.DateFormat df2 = java.text.DateFormat.getDateTimeInstance(
			java.text.DateFormat.LONG, java.text.DateFormat.LONG, new Locale(formatTag));
		// The rejection date is always the time the map is built.
		replacements.put("WORKFLOW_REJECTION_DATE", df2.format(new Date()));

		addLinkPlaceholders(portfolio, wflStep, contextId, replacements, singlePortfolioMail,
			requestContext, formatTag);

		// A given SecSign ID fills the starter data only for single-portfolio mails; otherwise the
		// portfolio's starter is looked up.
		if( singlePortfolioMail && (starterSecSignId != null) ) {
			fillStarterPlaceholders(portfolio, starterSecSignId,
				replacements, requestContext, connection);
		} else {
			fillStarterPlaceholdersForPortfolio(
				portfolio, replacements, requestContext, connection);
		}

		// add workflow and portfolio notes
		if( wflStep != null ) {
			addNotePlaceholders(wflStep, portfolio, replacements, requestContext, connection);
		}

		return replacements;
	}

	/**
	 * Adds the dashboard, login, signature and download links.
	 */
	private final void addLinkPlaceholders(final WorkflPortfolio portfolio, final WorkflPfStep wflStep,
			final String contextId, final Map<String, String> replacements, final boolean singlePortfolioMail, 
			final RequestContext requestContext, final String formatTag) {

		// The dashboard URL carries the user name as a parameter when one is given.
		UrlBuilder dashbordUrlBuilder = UrlBuilder.forOrg(this.configId)
			.path( "/rest/signatureportal/v1/ui/Dashboard/" );

		if (contextId != null) {
			dashbordUrlBuilder.addParam( "username", contextId );
		}

		// With role URLs on, single-portfolio mails link the Creator path and others the Signer
		// path.
		if( this.workflowConfig.isRoleInDashboardUrl() ) {
			if( singlePortfolioMail ) {
				dashbordUrlBuilder.path("Creator");
			} else {
				dashbordUrlBuilder.path("Signer");
			}
		}

		String dashboardUrl = dashbordUrlBuilder.build();
		replacements.put("SIGNATURE_PORTAL_DASHBOARD_URL", dashboardUrl );
		// The login URL is built from the login path for this organisation.
		replacements.put("DASHBOARD_LOGIN_URL", UrlBuilder.build(this.configId,
			LoginUrlBuilder.getLoginPath()) );

		// without a step the dashboard url is used for both links
		String signatureUrl;
		String downloadUrl;
		// Step mails link the signature editor and download pages for that step and user.
		if (wflStep != null) {
			signatureUrl = SignatureEditorPage.editorUrlWithParam(portfolio,
				wflStep.getId(), contextId);
			downloadUrl = DownloadUrlBuilder.downloadUrl(portfolio, wflStep.getId(), contextId);
		} else {
			signatureUrl = dashboardUrl;
			downloadUrl = dashboardUrl;
		}

		replacements.put("SIGNATURE_PORTAL_SIGNATURE_URL", signatureUrl);
		replacements.put("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", downloadUrl);
	}

	private final static void addNotePlaceholders( WorkflPfStep wflStep, WorkflPortfolio portfolio,
		Map<String, String> replacements, RequestContext requestContext, Connection connection )
		throws SQLException {

		// portfolio note
		if( (portfolio != null) && (!StringUtil.isEmpty(portfolio.getNote())) ) {
			replacements.put( "PORTFOLIO_NOTE", portfolio.getNote() );
		} else {
			replacements.put( "PORTFOLIO_NOTE", "" );
		}

		// step note and messages
		final WorkflPfMessageDao wflPfMsgDao = new WorkflPfMessageDao( requestContext, null );
		// Example: step note "Check page 2" and messages "ok" and "late" give "Check page 2, ok,
		// late"; an empty note gives "ok, late".
		final String wflMessagesTxt = wflPfMsgDao.findMessages(wflStep.getPortfolioId(), wflStep.getId(), connection).stream()
			.map(WorkflPfMessage::getText).collect(Collectors.joining(", ") );
		final String stepNote = wflStep.getNote();
		final String note = java.util.stream.Stream.of(stepNote, wflMessagesTxt).filter(StringUtil::isNotEmpty).collect(Collectors.joining(", "));
		final String notes = StringUtil.isEmpty(note) ? "" : note;
		replacements.put( "WORKFLOW_SIGNER_NOTE", notes );
	}

	/**
	 * Fills the previous or next signer block from one signer, resetting all four placeholders
	 * first so unmatched signers leave them empty.
	 */
	private final void addSignerPlaceholders( boolean isPrevious, WflPfStepSigner signer,
		Map<String, String> replacements, RequestContext requestContext, Connection connection )
		throws WorkflowException, SQLException {

		// select placeholders by type
		String nameKey = null;
		String firstNameKey = null;
		String lastNameKey = null;
		String emailKey = null;
		if (isPrevious) {
			nameKey = "WORKFLOW_PREV_SIGNER_NAME";
			firstNameKey = "WORKFLOW_PREV_SIGNER_FIRSTNAME";
			lastNameKey = "WORKFLOW_PREV_SIGNER_LASTNAME";
			emailKey = "WORKFLOW_PREV_SIGNER_SECSIGNID";
		} else {
			nameKey = "WORKFLOW_NEXT_SIGNER_NAME";
			firstNameKey = "WORKFLOW_NEXT_SIGNER_FIRSTNAME";
			lastNameKey = "WORKFLOW_NEXT_SIGNER_LASTNAME";
			emailKey = "WORKFLOW_NEXT_SIGNER_SECSIGNID";
		}

		// set all to empty first
		replacements.put(nameKey, "");
		replacements.put(firstNameKey, "");
		replacements.put(lastNameKey, "");
		replacements.put(emailKey, "");

		// Precedence: user id, then user group, then generic group, then external email, then
		// stored SecSign name.
		if (signer.getUserIdId() != null) {

			SecSignID secSignID = getSecSignId(signer.getUserIdId(), requestContext, connection);

			// recipient holds all firstname, lastname data
			EmailRecipient r = EmailRecipient.ofSecSignId(secSignID);
			// Names and address are filled only when the SecSign ID exists; the display name is
			// set either way.
			if( secSignID != null ) {
				IdProfile signerProfile = getUserProfile( secSignID.getName(), requestContext, connection );
				r.setIdProfile(signerProfile);

				replacements.put(firstNameKey, signerProfile.getFirstName());
				replacements.put(lastNameKey, signerProfile.getLastName());
				replacements.put(emailKey, secSignID.getName());
			}

			// get name from the recpient object
			replacements.put(nameKey, EmailSender.getRecipientDisplayName( r, connection ) );
		}
		else if( signer.getUserGroupId() != null ) {
			// take group name as last name and signer name
			UserGroup userGroup = (new UserGroupDao(requestContext, null))
					.findUserGroup(signer.getUserGroupId(), this.workflowConfig.getOrgId(),
							connection);
			// A group has only its name, used as both last name and display name.
			replacements.put(lastNameKey, userGroup.getName());
			replacements.put(nameKey, userGroup.getName());
		}
		else if( signer.getGenericUserGroupId() != null ) {
			PortfolioNameExtractor nameLookUp = (new UserGroupLookup(requestContext, null))
					.findGenericGroup(signer.getGenericUserGroupId(), connection);
			replacements.put(lastNameKey, nameLookUp.getName());
			replacements.put(nameKey, nameLookUp.getName());
		}
		else if( (signer.getExternalEmail() != null) && BooleanUtil.isTrue(signer.getExternal()) ) {
			// External signers are shown with their own names and external email.
			replacements.put(firstNameKey, signer.getFirstName());
			replacements.put(lastNameKey, signer.getLastName());
			replacements.put(emailKey, signer.getExternalEmail());
			replacements.put( nameKey, EmailSender.getRecipientDisplayName( resolveExternalRecipient(signer), connection ) );
		}
		else if( signer.getSecSignIdName() != null ) {
			// A stored SecSign name fills the names from its profile, while the display name comes
			// from the signer record.
			IdProfile signerProfile = getUserProfile(signer.getSecSignIdName(), 
				requestContext, connection);
			replacements.put(firstNameKey, signerProfile.getFirstName());
			replacements.put(lastNameKey, signerProfile.getLastName());
			replacements.put(emailKey, signer.getSecSignIdName());
			replacements.put( nameKey, EmailSender.getRecipientDisplayName( resolveExternalRecipient(signer), connection ) );
		}

	}

	/**
	 * Returns the organisation id the mailer was built with.
	 */
	public Long getConfigId() {
		return this.configId;
	}

}
