package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * This class can create a temporary receiving temp file for the file uploads.
 */
public class TempFileUploadHandler implements MimePartFactory {

	protected RequestContext context;

	protected String contentDir;

	public TempFileUploadHandler (final RequestContext requestContext) {

		this.context = requestContext;

		// Fails at construction if no content directory is configured, not at the first upload.
		this.contentDir = Objects.requireNonNull (requestContext.getSettings ().getTransferredFilesContentDir (),
				"No directory to store the content of the transferred files has been configured. " +
						"Property secsignidportal.transferredfiles.contentdir must have a value.");
	}

	@Override
	public MimePart createMimePart (final MimeHeader mimeHeader,
			final MimeBodyIterator iteratedContent)
			throws IOException {

		// Parts created here are not encrypted. The iterated content is not used.
		return new TempFileMimePart (mimeHeader, createTempFile ());
	}

	/**
	 * Creates the temporary file to which received data is streamed.
	 *
	 * @return the temporary file
	 * @throws IOException if the temporary file could not be created in the configured directory for temporary transferred files
	 */
	public File createTempFile ()
			throws IOException {

		Log.debug ("Creating a temporary file for the uploaded file in " + contentDir);

		// Creates a unique "upload-*.tmp" file. It throws IOException if the directory does not
		// exist. The file is not deleted here.
		return File.createTempFile ("upload-", ".tmp", new File (contentDir));
	}
}
