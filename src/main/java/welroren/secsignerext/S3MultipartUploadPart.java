/*
 * Receives one MIME part body and stores it as an encrypted object in Amazon S3 through a
 * multipart upload. readBody reads the input in chunks of at most 5242880 bytes. It passes each
 * chunk through one shared encryption stream into its own temporary file and starts a
 * PartUploadThread for it, so parts upload while reading goes on. When the input ends, it joins
 * the threads in part order, collects their ETags and completes the upload; any failure aborts the
 * whole multipart upload. A SHA-256 hash of the unencrypted input and a byte count are kept for
 * createContent.
 */
package welroren.secsignerext;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Represents uploaded file content received into Amazon S3 content storage.
 * The uploaded file is encrypted and uploaded in parts through temporary files.
 */
public class S3MultipartUploadPart extends MimePart {

    /**
     * For serialization.
     */
    private static final long serialVersionUID = -9178002698939913634L;

    private AmazonS3 s3Client;
    private String bucketName;
    private String objectKey;

    /**
     * Sum of the lengths copyLimited returned for all parts.
     */
    private long totalBytes;
    private String tempDir;
    private CipherKey encryptionParams;
    private byte[] encryptionKey;

    public S3MultipartUploadPart (final MimeHeader header, final String tmpDir,
                                  final CipherKey encryptionParams, final byte[] encryptionKey,
                                  final AmazonS3 s3Client, final String bucketName, final String s3ObjectKey) {

        super(header);

        this.tempDir = tmpDir;

        this.encryptionParams = encryptionParams;

        this.encryptionKey = encryptionKey;

        this.s3Client = s3Client;

        this.bucketName = bucketName;

        this.objectKey = s3ObjectKey;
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

        // Prepare encryption
        ProtectedOutputStream encrypter;

        // One encryption stream serves the whole upload, and only its target changes from part to
        // part. The ciphertext therefore runs on across part boundaries, and the stream is closed
        // only after the last chunk.
        try {
            // Initialize encryption!
            encrypter = new ProtectedOutputStream (
                    null, encryptionParams, encryptionKey, true, false)
            ;

        } catch (final Exception e) {

            Log.exception (e);
            throw new IOException ("Could not prepare a stream to encrypt the content of a MIME part upload for S3 upload: " +
                    e.getMessage ());
        }

        Log.debug ("Initiating a multipart upload to the temporary Amazon S3 object key " + objectKey + ".");

        final InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest (bucketName, objectKey);

        // The upload ID returned here ties every later part, complete and abort request to this
        // one multipart upload.
        final InitiateMultipartUploadResult initResult = s3Client.initiateMultipartUpload (initRequest);

        // the multi part id assigned by Amazon:
        final String uploadId = initResult.getUploadId ();

        // hash of the streamed data
        final Sha256Digest digester = new Sha256Digest ();

        // Starts at 1 and rises by one only after a part's upload thread has started.
        int nextPartNumber = 1;

        final LinkedList<PartUploadThread> uploadThreads = new LinkedList<> ();

        boolean done = false;

        while (!done) {

            try {

                final File tempFile = File.createTempFile ("upload-", ".tmp", new File (tempDir));

                Log.debug ("Streaming part " + nextPartNumber + " of an uploaded file to the temporary file: "
                        + tempFile.getAbsolutePath ());

                final OutputStream tempFileStream =
                        new BufferedOutputStream (new FileOutputStream (tempFile));

                encrypter.setTarget (tempFileStream);

                // Deliver next part to the temp file (an encryption stream before it)
                final long receivedLength;
                try {
                    // Copies at most 5242880 bytes while feeding the digester, and a shorter
                    // result means the input has ended. Example: an input of 12000000 bytes gives
                    // parts of 5242880, 5242880 and 1514240 bytes, and only the third sets done.
                    // An input that is an exact multiple of the limit needs one more pass that
                    // copies 0 bytes to end the loop.
                    receivedLength =
                            StreamUtil.copyLimited (mimeBodyStream, encrypter, 5242880L, false,
                                    new Digest[] {digester});

                    totalBytes += receivedLength;

                    if (receivedLength < 5242880L) {
                        done = true;

                        Log.debug ("Received the final " + receivedLength + " bytes of the uploaded file.");

                        // Closed before the temp file stream, so whatever the encrypter still
                        // holds is written into this last part file.
                        encrypter.close ();
                    }

                    tempFileStream.close ();
                } catch (final Exception e) {
                    // A failed chunk closes and deletes its own temp file, then rethrows so that
                    // the outer catch aborts the upload.
                    try {
                        tempFileStream.close ();
                    } finally {
                        tempFile.delete ();
                    }
                    throw e;
                }

                Log.debug ("Streamed " + receivedLength +
                        " bytes into the encryption stream leading to the temporary file for S3 upload.");

                // upload part

                final UploadPartRequest uploadRequest = new UploadPartRequest ();

                uploadRequest.setBucketName (bucketName);
                uploadRequest.setKey (objectKey);

                uploadRequest.setPartNumber (nextPartNumber);
                uploadRequest.setUploadId (uploadId);

                uploadRequest.setFile (tempFile);
                // The part size is the length of the encrypted file, not receivedLength.
                uploadRequest.setPartSize (tempFile.length ());

                // Only the chunk that ended the input is flagged as the last part.
                uploadRequest.setLastPart (done);

                final PartUploadThread uploadThread = new PartUploadThread (uploadRequest);

                uploadThreads.add (uploadThread);

                // Uploads in the background. The thread deletes the temp file when its upload
                // ends, whether or not it succeeded.
                uploadThread.start ();

                nextPartNumber++;
            } catch (final Exception e) {
                Log.exception (e);
                abortUpload (uploadId, uploadThreads);
                throw new IOException ("Could not encrypt the temporary MIME part upload file for S3: " + e.getMessage ());
            }
        }

        // hash and digest are inherited fields; they cover the unencrypted input and are set
        // before the part uploads are awaited.
        hash = digester.computeHash ();
        digest = digester;

        final LinkedList<PartETag> partETags = new LinkedList<> ();

        // Threads are joined in start order, so partETags lists the parts in ascending part
        // number.
        for (final PartUploadThread uploadThread : uploadThreads) {

            Log.debug ("Waiting for " + uploadThread.getPartNumber () + ". part to finish uploading into S3.");

            try {
                uploadThread.join ();
            } catch (final InterruptedException e) {

                abortUpload (uploadId, uploadThreads);
                throw new IOException ("Interrupted while waiting for the S3 upload of part " +
                        uploadThread.getPartNumber () + " to finish: " + e.getMessage ());
            }
            // A null ETag means uploadPart threw in the thread. The thread only logged the
            // exception, so the failure is detected here.
            if (uploadThread.getPartETag () == null) {
                abortUpload (uploadId, uploadThreads);
                throw new IOException ("Could not upload part " + uploadThread.getPartNumber () + " to Amazon S3.");
            }
            partETags.add (uploadThread.getPartETag ());
        }

        Log.debug ("Completing the multipart upload to Amazon S3.");

        final CompleteMultipartUploadRequest compRequest =
                new CompleteMultipartUploadRequest (bucketName, objectKey, uploadId, partETags);

        try {
            s3Client.completeMultipartUpload (compRequest);

        } catch (final Exception e) {

            Log.exception (e);
            abortUpload (uploadId, uploadThreads);
            throw new IOException ("Could not complete the Amazon S3 multipart upload: " + e.getMessage ());
        }

        Log.debug ("Multipart upload to Amazon S3 completed.");
    }

    public long getStreamedBytes () {

        return totalBytes;
    }

    @Override
    public UploadedContent createContent () {

        return new S3ObjectContent (
                objectKey,
                getStreamedBytes (),
                true,
                getContentType (),
                getFileName (),
                hash, // the hash of the plain-text file data
                digest // the digest that computed the hash
        )
                ;
    }

    /**
     * @return the hash of the streamed data
     */
    @Override
    public byte[] getHash () {


        return hash;
    }

    /**
     * Joins each started part thread before sending the abort. An interrupt during a join moves on
     * to the next thread and is restored on the current thread at the end.
     */
    private void abortUpload (final String uploadId, final LinkedList<PartUploadThread> uploadThreads) {
        boolean interrupted = false;
        for (final PartUploadThread uploadThread : uploadThreads) {
            try {
                uploadThread.join ();
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        try {
            s3Client.abortMultipartUpload (new AbortMultipartUploadRequest (bucketName, objectKey, uploadId));
        } catch (final Exception e) {
            // Abort failures are only logged, so the caller still throws its own IOException.
            Log.exception (e);
        }
        if (interrupted) {
            Thread.currentThread ().interrupt ();
        }
    }

    /**
     * Uploads one part. partETag is read only after join, which makes the value written in run
     * visible to the joining thread.
     */
    private class PartUploadThread extends Thread {

        private UploadPartRequest request;
        private PartETag partETag;

        private PartUploadThread (final UploadPartRequest request) {

            setName ("S3Uploader-" + ThreadNames.idOf (this) + ">" + ThreadNames.current ());

            this.request = request;
        }

        public PartETag getPartETag () {
            return partETag;
        }

        public int getPartNumber () {
            return request.getPartNumber ();
        }

        @Override
        public void run () {

            Log.debug ("Uploading part " + request.getPartNumber () + " to Amazon S3.");

            try {
                partETag = s3Client.uploadPart (request).getPartETag ();
            } catch (final Exception e) {
                Log.exception (e);
            }

            // Delete the temporary file since its content is now stored in S3 or its upload failed:
            final File tempFile = request.getFile ();

            Log.debug ("Deleting the temporary file " + tempFile.getAbsolutePath () + " since its upload to S3 has ended.");

            tempFile.delete ();
        }
    }
}
