package welroren.secsignerext;

/**
 * A mail built from a pattern and not sent yet: its pattern type, subject, body (HTML), header,
 * sender address and whether it is plain text; once sent, the Message-ID of the mail.
 */
public class EmailResult {

  private final Integer emailPatternTypeId;
  private final String subject;
  private final String body;
  private String header;
  private String senderAddress;
  private boolean plainText;
  private String messageId;

  private EmailResult(Integer emailPatternTypeId, String subject, String body) {
    this.emailPatternTypeId = emailPatternTypeId;
    this.subject = subject;
    this.body = body;
  }

  public static EmailResult create(Integer emailPatternTypeId, String subject, String body) {
    return new EmailResult(emailPatternTypeId, subject, body);
  }

  public Integer getEmailPatternTypeId() {
    return emailPatternTypeId;
  }

  public String getSubject() {
    return subject;
  }

  public String getBody() {
    return body;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public String getSenderAddress() {
    return senderAddress;
  }

  public void setSenderAddress(String senderAddress) {
    this.senderAddress = senderAddress;
  }

  public void setPlainText(boolean plainText) {
    this.plainText = plainText;
  }

  /** The Message-ID header of the mail once sent, null before. */
  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }
}
