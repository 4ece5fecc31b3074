package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.secsignersigg.CollectionUtils;

/**
 * Provides functionality to convert an email's text to a fully-styled HTML file.
 *
 */
class EMailHtmlRenderer {

    @Deprecated
    private static final Map<String, String> LINK_REPLACEMENTS;

    static {
        // Repairs links with a doubled scheme.
        Map<String, String> map = new HashMap<>();
        map.put("http://https:/", "https:/");
        map.put("https://https:/", "https:/");
        map.put("http://http:/", "http:/");
        map.put("https://http:/", "http:/");
        LINK_REPLACEMENTS = Collections.unmodifiableMap(map);
    }


    /**
     * Builds a HTML file for use in emails.
     * The HTML file combines the style sheets, logo, header, content and footer of the email group with the content provided by the email's pattern.
     *
     * @param pattern The email's pattern.
     * @param emailGroup The email group of this pattern: its logo and CSS.
     * @param recipient The email's recipient.
     * @param languageCode The user's language code (ISO 2 letter code).
     * @param data Template data created for the mail.
     * @param currentRequest the {@link RequestContext}
     * @param connection the {@link Connection}
     * @throws ApiException if the layout of the mail cannot be loaded.
     * @return information about the built mail
     */
    static EmailResult buildHtml(EMailPattern pattern, EMailGroup emailGroup, EmailRecipient recipient, String languageCode,
                    EMailTemplateData data, RequestContext currentRequest, Connection connection) throws ApiException {
        Long orgId = emailGroup.getOrgId();

        // Built first because the subject is used both in the title and in the header summary.
        String subject = buildPlainText(pattern.getSubject(), data);

        // Fill text fields for the current mail.
        EmailContent emailContent = EmailContentLoader.load(emailGroup, languageCode, orgId, currentRequest, connection);

        // Create the complete HTML body of the email.
        StringBuilder message = new StringBuilder();
        message.append("<html lang='").append(languageCode).append("'>");
        message.append("<head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>");
        // The subject comes from filled-in template data, so it is escaped before going into the
        // title.
        message.append("<title>").append(StringUtil.escapeHtml(subject)).append("</title>");
        message.append("<style>");
        EmailCssService cssProvider = currentRequest.getService(EmailCssService.class);
        message.append(cssProvider.getEmailGroupCss(emailGroup));
        message.append("\n\n\n");
        // Add more style declarations for style sheets specific to the mail design.
        message.append(readResourceText("css/secsignid_email_pattern_elements.css", orgId));
        message.append("\n\n\n");
        message.append(readResourceText("css/secsignid_email_pattern.css", orgId));
        message.append("</style>");
        message.append("</head>");
        message.append("<body>");
        message.append("<div class='email-container'>");

        // Get the logo URL.
        final EMailTextProvider textProvider = currentRequest.getTextProvider(orgId);
        String logoUrl = textProvider.getLogoUrl(emailGroup, connection);
        // Get the configured logo placement (top or bottom of the mail).
        Long logoAlign = emailGroup.getLogoPlacement();
        // Get the horizontal position of the logo.
        Long logoPos = emailGroup.getLogoPosition();
        // A placement that is neither top nor bottom leaves the mail without a logo.
        if (LogoPlacement.isTop(logoAlign)) {
            // Put the logo at the beginning of the mail's HTML file.
            appendLogo(message, logoPos, logoUrl);
        }

        // Append the header of the E-Mail message.
        if (BooleanUtil.isTrue(emailContent.isHeaderEnabled())) {
            appendHeader(message, subject, languageCode, pattern, textProvider);
        }

        // Adds the message content part to the email.
        appendContent(message, emailContent, pattern, recipient, data, textProvider, connection);
        // A bottom logo goes before the footer, so the footer always stays last.
        if (LogoPlacement.isBottom(logoAlign)) {
            // Put the logo at the end of the mail's HTML file.
            appendLogo(message, logoPos, logoUrl);
        }

        // Adds the footer part to the email.
        appendFooter(message, emailContent);
        message.append("</div></body></html>");

        // Store information about the new mail
        return EmailResult.create(pattern.getTypeId(), subject, message.toString());
    }

    /**
     * Reads a resource defined by the given path as UTF-8 text.
     *
     * @param path The absolute location of the resource.
     * @param orgId The organization id of the organization for which mails are sent.
     * @return Returns the text of the resource, or an empty string if it does not exist or cannot be read.
     */
    static String readResourceText(String path, Long orgId) {
        // Never throws for a missing resource. Both a null response and an IOException give an
        // empty string.
        try {
            HttpResponse response = HttpServer.loadFile(path, orgId,  false);
            if (response == null) {
                // If the stylesheet does not exist then the mail still should be sent!
                return "";
            }
            return new String(response.getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.error(e); // Exception is logged for completeness only!
            return "";
        }
    }

    /**
     * Fills the placeholders of a template with the given template data and returns the result.
     * For HTML templates that are not allowed to be empty, missing HTML and body tags are added.
     *
     * @param template The template for the string value to build.
     * @param templateData The data provided for replacing the placeholders.
     * @param allowEmpty If this flag is set, no HTML and body tags are added.
     * @param htmlTemplate If this flag is set, missing HTML and body tags are added unless {@code allowEmpty} is set.
     * @return Returns a String object containing the concatenated parts.
     */
    static String fillTemplate(String template, EMailTemplateData templateData, boolean allowEmpty, boolean htmlTemplate) {
        // Initialize a string buffer for building the mail contents.
        StringBuilder message = new StringBuilder(template);

        // Apply the flags, if there are any.
        if (!CollectionUtils.isNullOrEmpty(templateData.flags)) {
            StringUtil.appendFlags(message, templateData.flags);
        }

        // Replace the placeholders with the replacement values.
        StringUtil.replacePlaceholders(message, templateData.replacements, true);

        // Replace the placeholders with the header values.
        StringUtil.replacePlaceholders(message, templateData.headers, false);

        // Runs after the placeholder replacement, so doubled schemes introduced by substituted
        // values are repaired too.
        StringUtil.replaceAll(message, LINK_REPLACEMENTS);

        // Add footer
        StringUtil.replacePlaceholders(message, EMailFooterTemplate.getFooter(), false);

        // The two checks are independent. For example, "Hello" becomes
        // "<html><body>Hello</body></html>", while text that already starts with "<html" but lacks
        // "</html>" only gets the closing tags.
        if (htmlTemplate && !allowEmpty) {
            if (message.indexOf("<html") < 0) {
                message.insert(0, "<html><body>");
            }
            if (message.lastIndexOf("</html>") < 0) {
                message.append("</body></html>");
            }
        }

        return message.toString();
    }

    /**
     * Builds a plain text from the subject text of the template data or, if it has none, from the given pattern, and fills its placeholders.
     *
     * @param pattern The pattern text used if the template data has no subject text.
     * @param templateData Template data created for the mail.
     * @return Returns the complete plain text.
     */
    static String buildPlainText(String pattern, EMailTemplateData templateData) {
        StringBuilder message = new StringBuilder();
        // Subject text from the template data takes precedence over the pattern's subject whenever
        // it has text.
        if (StringUtil.hasText(templateData.subjectText)) {
            message.append(templateData.subjectText);
        } else {
            message.append(pattern);
        }

        // Replace the placeholders with the replacement values.
        StringUtil.replacePlaceholders(message, templateData.replacements, false);

        // Replace the placeholders with the header values.
        StringUtil.replacePlaceholders(message, templateData.headers, false);

        // Same order as fillTemplate: replacements, headers, link repair, then footer
        // placeholders.
        StringUtil.replaceAll(message, LINK_REPLACEMENTS);

        StringUtil.replacePlaceholders(message, EMailFooterTemplate.getFooter(), false);

        return message.toString();
    }

    /**
     * Starts a new table for layout purposes.
     *
     * @param sb The string builder to which the HTML text is appended.
     * @param classAttribute The CSS class attribute value of the table.
     * @return Returns a reference to the passed string builder (modified).
     */
    private static StringBuilder openTable(StringBuilder sb, String classAttribute) {
        // Build the open table tag.
        return sb.append("<table class='").append(classAttribute)
                        .append("' role='presentation' border='0' width='100%' cellspacing='0'><tbody>");
    }

    /**
     * Closes a table that has been started by invoking the {@link #openTable(StringBuilder, String)} method.
     *
     * @param sb The string builder to which the HTML text is appended.
     * @return Returns a reference to the passed string builder (modified).
     */
    private static StringBuilder closeTable(StringBuilder sb) {
        // Build the close table tag.
        return sb.append("</tbody></table>");
    }

    private static StringBuilder appendFooter(StringBuilder sb, final EmailContent emailContent) {
        openTable(sb, "email-footer");
        appendRow(sb, null, () -> {
            StringBuilder s = new StringBuilder();
            s.append("<div>");
            s.append(StringUtil.escapeHtml(emailContent.getFooterText()));
            s.append("</div>");
            s.append(buildLink(emailContent.getLink1Text(), emailContent.getLink1Url(), true));
            s.append(buildLink(emailContent.getLink2Text(), emailContent.getLink2Url(), true));
            // Link 3 never has a URL, so when its text is set it is rendered with href '#'.
            s.append(buildLink(emailContent.getLink3Text(), null, true));
            return s.toString();
        });
        closeTable(sb);
        return sb;
    }

    /**
     * Builds a link from a pre-configured text and URL. If both text and URL are {@code null} the result is an empty string.
     * Otherwise the result is an HTML hyperlink (HTML anchor element) which has a href attribute pointing to the given URL (or "#") and displays the
     * given text (or the URL) between the HTML A tags.
     *
     * @param text The text link's text.
     * @param url The text link's URL.
     * @param generateLinkStyle {@code true} to enclose the link in a div tag.
     * @return Returns the built link or an empty (zero-length) string if both text and URL are {@code null}.
     */
    private static String buildLink(String text, String url, boolean generateLinkStyle) {
        // Only when both are null is nothing rendered. An empty text with no URL still produces an
        // anchor.
        if (text == null && url == null) {
            return "";
        }
        // A null text shows the URL as the label, and a null URL gives href '#'.
        String link = "<a class='link' href='" + StringUtil.firstNonEmpty(url, "#") + "'>" + StringUtil.firstNonEmpty(text, url) + "</a>";
        if (generateLinkStyle) {
            return wrapDiv(link);
        }
        return link;
    }

    private static StringBuilder appendContent(StringBuilder sb, final EmailContent emailContent, final EMailPattern pattern,
                    final EmailRecipient recipient, final EMailTemplateData templateData, final EMailTextProvider textProvider, final Connection connection) {
        openTable(sb, "email-content");

        appendRow(sb, "email-salutation-row", () -> {
            return StringUtil.escapeHtml(emailContent.getSalutation() + " " + EmailSender.getRecipientDisplayName(recipient, connection));
        });

        appendRow(sb, "email-body-row", () -> {
            // htmlTemplate is false here, so no html or body tags are added inside the body row.
            // The text is trimmed before the line breaks are prepared.
            String content = fillTemplate(new String(pattern.getMessage(), StandardCharsets.UTF_8), templateData, false, false).trim();
            // Prepare the line breaks of the body text for HTML.
            content = StringUtil.breakLines(content, 2);
            return wrapParagraph(StringUtil.escapeNewlines(content));
        });

        appendRow(sb, "email-closing", () -> wrapParagraph(emailContent.getClosing()));
        closeTable(sb);
        return sb;
    }

    private static String wrapDiv(String content) {
        return "<div>" + content + "</div>";
    }

    private static String wrapParagraph(String content) {
        return wrapDiv("<p>" + content + "</p>");
    }

    /**
     * Appends a one-column table row with HTML code enclosed by the HTML TD tag.
     *
     * @param sb The string builder to which the HTML text is appended.
     * @param content A code supplier that supplies the HTML text to be enclosed by the TD tag.
     * @return Returns a reference to the passed string builder (modified).
     */
    private static StringBuilder appendRow(StringBuilder sb, String styleClass, Supplier<String> content) {
        return sb.append("<tr><td class='").append(StringUtil.escapeHtml(styleClass)).append("'>")
                        .append(wrapDiv(content.get()))
                        .append("</td></tr>");
    }

    private static StringBuilder appendHeader(StringBuilder sb, String subject, String languageCode, EMailPattern pattern,
                    EMailTextProvider textProvider) {
        // The header is one table whose row holds the title, the summary with the escaped subject,
        // and an optional button.
        openTable(sb, "email-head")
        .append("<tr><td>")
        .append("<div class='email-header'>")
        .append("<h4>").append(textProvider.getText("70004722", languageCode)).append("</h4>");
        StringBuilder summary = sb.append("<div class='email-summary'>")
        .append("<p class='txt-m'>").append(StringUtil.escapeHtml(subject)).append("</p>")
        .append("</div>"); // end of summary
        // The button is added only for pattern types that EMailPatternConverter marks as having
        // one.
        if(EMailPatternConverter.hasButton(pattern.getTypeId())) {
            summary.append("<button class='btn-s btn-primary'><a>").append(textProvider.getText("51012504", languageCode)).append("</a></button>");
        }
        summary.append("</div>") // end of div.header
        .append("</td></tr>");
        return closeTable(sb);
    }

    private static StringBuilder appendLogo(StringBuilder sb, Long logoPosition, String logoUrl) {
        openTable(sb, "email-logo").append("<tr><td>");
        // The logo URL sits inside a style attribute as a CSS url() quoted with &quot;, so a
        // literal quote would end the attribute.
        sb.append("<div class='preview-logo-container' style='")
        .append("background-image:url(&quot;").append(logoUrl).append("&quot;);")
        .append(" background-position: ").append(LogoPlacement.backgroundPosition(logoPosition)).append(" center;")
        .append("'></div>")
        .append("</td></tr>");
        return closeTable(sb);
    }

    /**
     * Container class that wraps data that can be eventually inserted into an email's HTML appearance.
     * Stores the subject text, replacement elements, headers and flags used to fill the email's templates.
     */
    static class EMailTemplateData {
        /**
         * The fields are private, but the enclosing renderer reads them directly, which is allowed
         * for a nested class.
         */
        private final String subjectText;
        private final Map<String, String> replacements;
        private final Map<String, String> headers;
        private final Set<String> flags;

        public EMailTemplateData(String subjectText, Map<String, String> replacements, Map<String, String> headers, Set<String> flags) {
            this.subjectText = subjectText;
            this.replacements = replacements;
            this.headers = headers;
            this.flags = flags;
        }
    }

}
