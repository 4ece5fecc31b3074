package welroren.secsignerext;

import java.io.IOException;

/**
 * Creates the part that receives an uploaded file of a multipart body.
 */
public interface MimePartFactory {

  MimePart createMimePart(MimeHeader mimeHeader, MimeBodyIterator iteratedContent) throws IOException;
}
