/*
 * Streams one MIME part body into a given temporary file, encrypting it first when both cipher
 * parameters and a key were supplied. While copying, it computes a SHA-256 hash of the unencrypted
 * input and keeps the count that StreamUtil.copy returns. createContent then passes the file, that
 * count and the hash on as a TempFileContent, so readBody must run before createContent.
 */
package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a file upload received in a temporary file.
 * The uploaded file is optionally encrypted before it is written into the temporary file.
 */
public class TempFileMimePart extends MimePart {

    /**
     * For serialization.
     */
    private static final long serialVersionUID = -5798937204382453864L;

    private File tempFile;

    private long streamedBytes;
    private CipherKey encryptionParams;
    private byte[] encryptionKey;

    /**
     * Without parameters and a key, the body is written unencrypted.
     */
    public TempFileMimePart (final MimeHeader header, final File tempFile) {
        this(header, tempFile, null, null);
    }

    public TempFileMimePart (final MimeHeader header,
                             final File tempFile,
                             final CipherKey encryptionParams,
                             final byte[] encryptionKey) {

        super(header);

        this.tempFile = tempFile;

        this.encryptionParams = encryptionParams;

        this.encryptionKey = encryptionKey;
    }

    /**
     * Reads data from a streaming iterator.
     *
     * @param mimeBodyStream the original stream to write
     * @param iteratedContent definition of strings and the MIME body
     * @throws IOException if stream reading fails
     */
    @Override
    public void readBody (final BufferedInputStream mimeBodyStream, MimeBodyIterator iteratedContent)
            throws IOException {

        ProtectedOutputStream encrypter = null;

        // If either value is null, encryption is skipped rather than reported as an error.
        if (null != encryptionParams && null != encryptionKey) {

            try {
                encrypter = new ProtectedOutputStream (
                        null, encryptionParams, encryptionKey, true, false);
            } catch (final Exception e) {

                Log.exception (e);
                throw new IOException ("Could not prepare a stream to encrypt the content of a MIME part upload into a file: " +
                        e.getMessage ());
            }
        }

        // hash of the streamed data
        final Sha256Digest digester = new Sha256Digest ();

        OutputStream tempFileStream = null;

        try {
            Log.debug ("Streaming an uploaded file to the temporary file: " + tempFile.getAbsolutePath ());

            tempFileStream = new BufferedOutputStream (new FileOutputStream (tempFile));

            if (null != encrypter) {

                encrypter.setTarget (tempFileStream);
            }

            // The digester sees the input as it is read, so the hash is of the plaintext even when
            // the file holds ciphertext.
            this.streamedBytes =
                    StreamUtil.copy (mimeBodyStream, null != encrypter ? encrypter : tempFileStream,
                            new Digest[] {digester}
                    );

            // The encrypter is closed before the file stream, so its final output reaches the
            // file.
            if (null != encrypter) {

                encrypter.close ();
            }

            tempFileStream.close ();

            // These inherited fields are set only after a successful copy; on failure they keep
            // their earlier values.
            hash = digester.computeHash ();
            digest = digester;

            Log.debug ("Streamed " + streamedBytes + " bytes into the " +
                    (null != encrypter ? "encryption stream leading to the " : "") +
                    "temporary file.");

        } catch (final Exception e) {

            // tempFileStream is still null here if opening the file failed.
            if (null != tempFileStream) {
                try {
                    tempFileStream.close ();
                } catch (final IOException closeError) {
                    // the original failure is reported below
                }
            }

            Log.exception (e);
            throw new IOException ("Could not stream the temporary MIME part upload file: " + e.getMessage ());
        }
    }

    public long getStreamedBytes () {
        return streamedBytes;
    }

    /**
     * If readBody has not run, the byte count is 0 and the hash is not set.
     */
    @Override
    public UploadedContent createContent () {

        return new TempFileContent (tempFile, getStreamedBytes (),
                true,
                getContentType (), getFileName (), hash, digest);
    }

    /**
     * @return the hash of the streamed data
     */
    @Override
    public byte[] getHash ()
    {
        return hash;
    }
}
