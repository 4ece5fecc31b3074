package welroren.secsignerext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Manages email address validation tickets for SecSign IDs
 *
 */
public class EmailValidationTicketManager extends Thread {

    /**
     * Keyed by the random secret that goes into the confirmation link. Both maps are guarded by
     * the monitor of this map and must be kept in step.
     */
    private final Map<String, EmailValidationTicket> tickets = new HashMap<>(); // a map containing tickets and email addresses that need a validation
    /**
     * Maps ticketKey(name, orgId) to the secret in tickets, so there is at most one pending ticket
     * per SecSign ID and organisation.
     */
    private final Map<String, String> ticketKeysByIdentity = new HashMap<>(); // a map containing secSignId+orgId and their tickets
    private final int timeoutSeconds;

    private PinGenerator service;

    public EmailValidationTicketManager(RequestContext context, PinGenerator service) {
        setName("EmailAddrVali-"+ ThreadNames.idOf(this));
        this.service = service;
        PoolSettings serverSettings = context.getSettings();
        this.timeoutSeconds = serverSettings.getTicketTimeoutSeconds();
    }

    /**
     * Checks if an email validation ticket needs to ne sent out to the given email address of the given SecSign ID.
     *
     * @param email the e-mail address
     * @param secsignId the {@link SecSignID} which should receive a validation
     * @param connection a database connection
     * @return true if a ticket for this address already exists or the validation e-mail has been sent
     */
    final boolean sendValidationEmail(String email, SecSignID secsignId, Connection connection) throws WorkflowException {
        if (secsignId == null) {
            throw new WorkflowException("Cannot create an email validation ticket because secsign id is null");
        }
        Long orgId = secsignId.getOrgId();
        // Lower-cased so that the identity key and the stored ticket do not depend on the case of
        // the ID name.
        String secsignIdStr = secsignId.getName().toLowerCase();
        // check if a ticket for this secsignid and secsignid's orgId already exists
        synchronized (tickets) {
            // An existing ticket is either dropped (expired, or issued for another address) or
            // reused (same address, still valid).
            if (ticketKeysByIdentity.containsKey(ticketKey(secsignIdStr, orgId))) {
                // the ticket exists, remove it.
                String ticketId = ticketKeysByIdentity.get(ticketKey(secsignIdStr, orgId));
                EmailValidationTicket ticket = tickets.get(ticketId);
                // check if the ticket is still valid. If not, remove
                if (ticket.isExpired()) {
                    synchronized (tickets) {
                        tickets.remove(ticketId);
                        ticketKeysByIdentity.remove(ticketKey(secsignIdStr, orgId));
                    }
                } else {
                    // A valid ticket for the same address means no new e-mail is sent and the
                    // caller gets true.
                    if (ticket.getEmailAddress().equals(email)) {
                        Log.info("There already exists a validating ticket to validate the e-mail address '" + email
                                      + "' of SecSign ID '" + secsignIdStr + "'.");
                        return true;
                    }
                    // Replacing the address makes the old link unusable, because its secret is
                    // removed from tickets.
                    tickets.remove(ticketId);
                    ticketKeysByIdentity.remove(ticketKey(secsignIdStr, orgId));
                }
            }
        }

        // build the email message and send the validation email
        Log.info("Creating a secret ticket to validate the e-mail address '" + email + "' of SecSign ID '"+ secsignIdStr +"'.");

        // We don't want the actual seconds value in the email, we need a human-readable text.
        String timeoutAsString;
        // toHours truncates. For example, 5400 s gives "1 hour", 10800 s gives "3 hours" and 1800
        // s gives "30 minutes".
        if (timeoutSeconds > 3600) {
            String hours = Long.toString(TimeUnit.SECONDS.toHours(timeoutSeconds));
            if (timeoutSeconds >= 7200) {
                timeoutAsString = hours + " hours";
            } else {
                timeoutAsString = hours + " hour";
            }
        } else {
            timeoutAsString = TimeUnit.SECONDS.toMinutes(timeoutSeconds) + " minutes";
        }
        // 33 random bytes encode to 44 Base64 characters with no padding. The result is both the
        // map key and a URL path segment.
        byte[] ticketBytes = RandomUtil.randomBytes(33);
        String secret = StringUtil.sanitizeTicket(Base64Codec.encode(ticketBytes));

        // The link is built for the ID's organisation, so confirmEmailAddress is expected to be
        // called with that same orgId.
        UrlBuilder url = UrlBuilder.forOrg(orgId);
        url.path("/rest/v1/Ticket")
                        .path("EmailConfirmation") //email validation ticket
                        .path("V")
                        .path(secret);

        Map<String, String> patterns = new HashMap<>();
        patterns.put("EMAIL_ADDRESS", email);
        patterns.put("SECSIGNID", secsignIdStr);
        patterns.put("CONFIRMATION_LINK", url.build());
        patterns.put("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR", timeoutAsString);

        Log.info("Sending an e-mail to '" + email + "' in order to have the address confirmed by SecSign ID '" + secsignIdStr + "'.");

        // The ticket is stored only when sending reports success. On false or an exception no
        // ticket exists, and any earlier ticket for this identity has already been removed above.
        boolean result = false;
        try {
            result =
                EmailSender.create(1, secsignId.getOrgId())
                            .addRecipientSecSignIdWithAddress(secsignId, email)
                            .addPatternValues(patterns)
                            .send(connection);
        } catch (Exception e) {
            String errMsg = "Could not sent email with email address confirmation link: " + e.getMessage();
            Log.error(errMsg);
            Log.error(e, errMsg);
            // Only the message of the cause is passed on; the stack trace is in the log from the
            // line above.
            throw new WorkflowException(e.getMessage());
        }
        if (result) {
            EmailValidationTicket emailValidationTicket = new EmailValidationTicket(secsignIdStr, orgId, email, timeoutSeconds);
            synchronized (tickets) {
                tickets.put(secret, emailValidationTicket);
                ticketKeysByIdentity.put((ticketKey(secsignIdStr, orgId)), secret);
            }
        }
        return result;
    }

    /**
     * Confirms the email address of a SecSign ID by checking the ticket that was sent to the recipient.
     *
     * @param secret the secret sent to the recipients email address
     * @param orgId the organisation id of the user whose email address needs to be validated
     * @param clientAddress the requesting IP address
     * @param userAgent the user agent of the device which is requesting to validate the email address
     * @param proxyAddress proxy address which is forwarding the request to the server
     * @param confirmIfSameEmailExistsOnOtherAccount passed on when the address is confirmed
     * @param connection database connection
     */
    final void confirmEmailAddress(String secret, Long orgId, InetAddress clientAddress, String userAgent, InetAddress proxyAddress, boolean confirmIfSameEmailExistsOnOtherAccount, Connection connection)
                    throws WorkflowException, ErrorCodeException {
        // Both checks throw NullPointerException rather than WorkflowException.
        Objects.requireNonNull(secret, "Cannot check email confirmation ticket. Email confirmation ticket is null.");
        Objects.requireNonNull(orgId, "Cannot check email confirmation ticket. OrgId is null.");

        EmailValidationTicket ticket;
        // Only the lookup holds the lock. The database work below runs without it, so the cleanup
        // thread is not blocked by it.
        synchronized (tickets) {
            ticket = tickets.get(secret);
        }
        if (ticket == null) {
            throw new WorkflowException("There is no e-mail-address validation ticket with the secret " + secret);
        }
        final String secsignidStr = ticket.getSecSignId();

        // A confirmed ticket stays in the map until it expires, so opening the link again returns
        // here without touching the database.
        if (ticket.isConfirmed()) {
            // ticket is already validated, no further processing needed
            return;
        }

        // Load the SecSign ID and its profile.
        IdProfile idProfile;
        SecSignID secSignID;
        try {
            secSignID = service.loadSecSignId(secsignidStr, orgId, true, connection);
            idProfile = service.loadProfile(secSignID, connection);
        } catch (ErrorCodeException ex) {
            Log.error(ex, "Cannot get SecSign ID or IdProfile from SecSign ID server database: " + ex.getMessage());
            throw new WorkflowException("Cannot get SecSign ID or IdProfile from SecSign ID server database: " + ex.getMessage());
        }

        if (idProfile == null) {
            throw new WorkflowException("No profile entry exists for the SecSign ID '" + secsignidStr
                            + "' whereas the received validation ticket tries to confirm the e-mail-address '" + ticket.getEmailAddress() + "'.");
        }
        String currentAddress = idProfile.getEmailAddress();
        // The ticket only confirms the address it was issued for. If the profile's address changed
        // in the meantime, the ticket is refused.
        if (!ticket.getEmailAddress().equals(currentAddress)) {
            throw new WorkflowException("The current e-mail address of the SecSign ID '" + secsignidStr + "' is '" + currentAddress
                            + "' whereas the received validation ticket tries to confirm the e-mail-address '" + ticket.getEmailAddress() + "'.");
        }
        Log.debug("Received a confirmation ticket for the e-mail address '" + currentAddress + "' of SecSign ID '" + secsignidStr + "'.");
        // Expiry is checked here because the cleanup thread may not have removed an expired ticket
        // yet.
        if (ticket.isExpired()) {
            throw new WorkflowException("The confirmation ticket for the e-mail address '" + currentAddress + "' of SecSign ID '" + secsignidStr + "' has expired already.");
        }

        // If this throws, the ticket stays unconfirmed and can be used again until it expires.
        service.confirmAddress(secSignID, true, clientAddress, userAgent, proxyAddress, confirmIfSameEmailExistsOnOtherAccount, connection);
        // Mark the ticket as confirmed so that it can be cleaned up.
        ticket.markConfirmed();
    }

    @Override
    public void run() {
        // This is the main thread loop for as long as the service runs.
        while (true) {
            try {
                // With a 300 s period, an expired ticket can stay in the map up to five minutes
                // past its expiration. Confirmation still refuses it through isExpired.
                Thread.sleep(300 * 1000); // wait five minutes before running the loop again
            } catch (InterruptedException e) {
                Log.error("EmailAddressValidationTicketManager cleanup thread interrupted during sleep: " + e.getMessage());
            }
            int removedTickets = 0;
            synchronized (tickets) {
                Iterator<Map.Entry<String, EmailValidationTicket>> it = tickets.entrySet().iterator();
                while (it.hasNext()) {
                    EmailValidationTicket value = it.next().getValue();
                    if (value.isExpired()) {
                        it.remove();
                        removedTickets++;
                        // Also drops the identity entry, so a later sendValidationEmail does not
                        // find a key pointing to a removed secret.
                        ticketKeysByIdentity.remove(ticketKey(value.getSecSignId(), value.getOrgId()));
                    }
                }
            }
            if (removedTickets > 0) {
                Log.warn("Removed " + removedTickets + " expired e-mail address validation tickets from the map.");
            }
        }
    }

    /**
     * For example, ("someid", 42) gives "someid 42".
     */
    private static String ticketKey(String secsignIdStr, Long orgId) {
        return secsignIdStr + " " + orgId;
    }

    /** Represents the validation pending state of an email address. */
    private class EmailValidationTicket {

        /**
         * The time after which the ticket gets invalid.
         */
        private Date expiration;

        /**
         * The SecSign ID (owner / user name) of the requesting user whose email address needs to be validated.
         */
        private String secSignId;

        /**
         * the user's email address who needs his address to be confirmed
         */
        private String emailAddress;

        /**
         * a flag that is set to true when the email address of the SecSign ID has been confirmed
         */
        private boolean confirmed;

        /**
         * the organisation id of the users account.
         */
        private Long orgId;

        public EmailValidationTicket(String secSignId, Long orgId, String emailAddress, int expirationInSeconds) {
            Objects.requireNonNull(secSignId, "secSignId in EmailAddressValidationTicket constructor is null.");
            Objects.requireNonNull(emailAddress, "emailAddress in EmailAddressValidationTicket constructor is null.");
            Objects.requireNonNull(orgId,"orgId in EmailAddressValidationTicket constructor is null.");
            this.secSignId = secSignId;
            this.emailAddress = emailAddress;
            this.orgId = orgId;
            // The expiration is fixed at creation and counts from then, not from when the e-mail
            // was delivered.
            this.expiration = DateUtil.addSeconds(expirationInSeconds);
        }

        public boolean isExpired() {
            // Strictly after, so a ticket is still valid at the exact expiration instant.
            return new Date().after(expiration);
        }

        public String getSecSignId() {
            return secSignId;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void markConfirmed() {
            this.confirmed = true;
        }

        public boolean isConfirmed() {
            return confirmed;
        }

        public Long getOrgId() {
            return orgId;
        }
    }
}
