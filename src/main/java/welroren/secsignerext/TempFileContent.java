package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * An uploaded file received into a temporary file; a temporary one is deleted when the JVM exits.
 */
public class TempFileContent extends UploadedContent {

  private final File file;

  public TempFileContent(File file, long size, boolean temporary, String contentType, String fileName, byte[] hash,
      Digest digest) {
    super(fileName, contentType, size, temporary, hash, digest);
    this.file = file;
    if (temporary) {
      file.deleteOnExit();
    }
  }

  public File getFile() {
    return file;
  }

  /** The bytes of the file. */
  @Override
  public byte[] getContent() {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read the uploaded file " + file, e);
    }
  }
}
