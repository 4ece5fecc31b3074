/*
 * Gathers everything one templated e-mail needs through chained calls that each return the
 * builder, then sends it to each recipient in turn. Pattern values, option strings, recipients and
 * attachments stay null until something is first added. Sending looks up an address and a language
 * for each recipient and hands all collected parts to EmailSender to build the mail. It then sends
 * that mail and, if asked, writes a use record for recipients that carry a SecSign ID. At least
 * one recipient must be added before send or sendInLanguage is called.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;

/**
 * Collects the parameters necessary to send an e-mail and sends it to every recipient.
 * <p>
 * The pattern type and at least one recipient are required; all other parameters are optional.
 */
public class EMailBuilder {

    /**
     * Checked for null in the constructor; it is used to look up the organization's default
     * language and is passed on when each mail is built.
     */
    private final Long orgId;
    // mandatory fields
    private final int patternType;

    // optional fields
    private String defaultLanguage;
    private Map<String,String> patternValues;
    private Set<String> optionStrings;
    private List<EmailRecipient> recipients;
    private String subject;
    private List<EmailAttachment> attachments;
    private Long ownerId;
    private String linkValue;
    private String caption;
    /**
     * Holds the mail built for the most recent recipient that had an address; each pass of the
     * send loop overwrites it.
     */
    private EmailResult result;
    private boolean logSending;

    public EMailBuilder(Long orgId, int patternType) {
        this.orgId = Objects.requireNonNull(orgId);
        this.patternType = patternType;
    }

    /**
     * Merges into any values already added, so a key given again replaces its earlier value. A
     * null map is ignored, whereas addPattern throws on a null key.
     */
    public EMailBuilder addPatternValues(Map<String, String> patternValues) {
        if (patternValues == null) {
            return this;
        }
        if (this.patternValues == null) {
            this.patternValues = new HashMap<>();
        }
        this.patternValues.putAll(patternValues);
        return this;
    }

    public EMailBuilder addPattern(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("Cannot add pattern in email builder. Key is null.");
        }
        if (patternValues == null) {
            patternValues = new HashMap<>();
        }
        patternValues.put(key, value);
        return this;
    }

    public EMailBuilder addOptionStrings(Set<String> optionStrings) {
        if (optionStrings == null) {
            return this;
        }
        if (this.optionStrings == null) {
            this.optionStrings = new HashSet<>();
        }
        this.optionStrings.addAll(optionStrings);
        return this;
    }

    /**
     * Recipients are kept in the order they were added and are not de-duplicated, so a recipient
     * added twice is sent two e-mails.
     */
    public EMailBuilder addRecipient(EmailRecipient recipient) {
        if (recipient == null) {
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient is null.");
        }
        if (recipients == null) {
            recipients = new LinkedList<>();
        }
        recipients.add(recipient);
        return this;
    }

    public EMailBuilder addRecipientSecSignId(SecSignID recipientSecSignId) {
        if (recipientSecSignId == null) {
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
        }
        return addRecipient(EmailRecipient.ofSecSignId(recipientSecSignId));
    }

    public EMailBuilder addRecipientSecSignIdWithAddress(SecSignID recipientSecSignId, String address) {
        if (recipientSecSignId == null) {
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
        }
        return addRecipient(EmailRecipient.ofSecSignIdWithAddress(recipientSecSignId, address));
    }

    /**
     * Rejects both null and an empty string, as the exception message states.
     */
    public EMailBuilder addRecipientEmail(String recipientEmailAddress) {
        if (StringUtil.isEmpty(recipientEmailAddress)) {
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient email address is null or empty.");
        }
        return addRecipient(EmailRecipient.ofAddress(recipientEmailAddress));
    }

    public EMailBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Tells the E-Mail builder to write a record about sending this e-mail into the database.
     */
    public EMailBuilder logSendsToDb() {
        this.logSending = true;
        return this;
    }

    public EMailBuilder addAttachment(EmailAttachment attachment) {
        if (attachment == null) {
            return this;
        }
        if (attachments == null) {
            attachments = new LinkedList<>();
        }
        attachments.add(attachment);
        return this;
    }

    public EMailBuilder addAttachments(List<EmailAttachment> additionalAttachments) {
        if (additionalAttachments == null) {
            return this;
        }
        if (attachments == null) {
            attachments = new LinkedList<>();
        }
        attachments.addAll(additionalAttachments);
        return this;
    }

    public EMailBuilder setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    public EMailBuilder setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
        return this;
    }

    public EMailBuilder setLinkValue(String linkValue) {
        this.linkValue = linkValue;
        return this;
    }

    public EMailBuilder setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public boolean send(Connection connection) throws ErrorCodeException, WorkflowException {
        return sendInLanguage(defaultLanguage, connection);
    }

    /**
     * A non-null argument overrides the builder's own defaultLanguage; send passes that field, and
     * a null value falls back to the organization's default language.
     */
    public boolean sendInLanguage(String defaultLanguageCode, Connection connection)
            throws ErrorCodeException, WorkflowException {
        // Fails before any lookup or send, so an empty builder never touches the organization or
        // the connection.
        if (recipients == null || recipients.isEmpty()) {
            throw new WorkflowException("Cannot send email with email pattern type '" + patternType + "' because no recipients are given.");
        }
        RequestContext context = RequestContext.current();
        String defaultLanguage = defaultLanguageCode;
        if (defaultLanguage == null) {
            // Fall back to the organization's default language.
            Organization org = context.getOrganization(orgId, connection);
            defaultLanguage = org.getDefaultLanguage();
        }
        // Combined with every send by logical AND: one failed send makes the method return false,
        // but the loop still goes on to the remaining recipients.
        boolean result = true;
        for (EmailRecipient emailRecipient : recipients) {
            SecSignID secSignID = emailRecipient.getSecSignId();
            String recipientAddress;
            String language;
            // For a SecSign ID recipient, an explicitly given address wins over the profile
            // address, and the profile language wins over the default. For example, with no
            // explicit address, a profile address and profile language "de", the mail goes to the
            // profile address in "de".
            if (secSignID != null) {
                IdProfile profile = EmailSender.resolveIdProfile(emailRecipient, connection);
                recipientAddress = StringUtil.firstNonEmpty(emailRecipient.getEmailAddress(), profile.getEmailAddress());
                language = StringUtil.firstNonEmpty(profile.getLanguage(), defaultLanguage);
            } else {
                language = defaultLanguage;
                recipientAddress = emailRecipient.getEmailAddress();
            }
            // A recipient without an address is only logged and leaves the result unchanged, so if
            // every recipient is skipped the method still returns true.
            if (StringUtil.isEmpty(recipientAddress)) {
                Log.notice("No e-mail addess known for email recipient " + emailRecipient + ".");
                continue;
            }
            // Stored in the field as well as used here, so getResult can return it after sending.
            this.result = EmailSender.buildEmailFromParts(emailRecipient, ownerId, patternType, language, linkValue, subject, caption, patternValues, optionStrings, orgId, context, connection);
            int languageCode = LanguageCodes.getId(language);
            result &= EmailSender.sendEmail(recipientAddress, this.result, attachments, languageCode, context);
            // A logging failure throws at once, ending the loop: mails already sent to earlier
            // recipients stay sent, and later recipients get none.
            if (logSending && emailRecipient.getSecSignId() != null) {
                SecSignIdUseLogger logger = new SecSignIdUseLogger(context, null);
                SecSignIDUse use = new SecSignIDUse();
                use.setSecSignIdId(emailRecipient.getSecSignId().getId());
                use.setUseType(Long.valueOf(19L));
                try {
                    logger.log(use, connection);
                } catch (Exception e) {
                    throw new ErrorCodeException(
                            "Could not log the sending of an e-mail in the database: " + e.getMessage(),
                            10);
                }
            }
        }
        // True only if every send that was attempted reported success, or if no send was attempted
        // at all.
        return result;
    }

    /**
     * Returns the e-mail built for the last recipient, or null if no e-mail has been built yet.
     */
    public EmailResult getResult() {
        return result;
    }

}
