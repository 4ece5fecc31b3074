package welroren.secsignerext;

/**
 * A file attached to a mail.
 */
public class EmailAttachment {

  private final String fileName;
  private final byte[] data;

  public EmailAttachment(String fileName, byte[] data) {
    this.fileName = fileName;
    this.data = data;
  }

  /** A copy of the attachment. */
  public EmailAttachment(EmailAttachment attachment) {
    this(attachment.fileName, attachment.data);
  }

  public String getFileName() {
    return fileName;
  }

  public byte[] getData() {
    return data;
  }
}
