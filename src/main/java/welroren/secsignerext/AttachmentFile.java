package welroren.secsignerext;

/**
 * A file built from a portfolio's documents to be attached to a mail.
 */
public class AttachmentFile extends EmailAttachment {

  public AttachmentFile(String fileName, byte[] data) {
    super(fileName, data);
  }
}
