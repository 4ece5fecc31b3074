package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes request bodies into debug files.
 */
public final class DebugFileWriter {

  private DebugFileWriter() {
  }

  /** Writes the bytes into the file (none for null), replacing it. */
  public static void write(File file, byte[] data) throws IOException {
    Files.write(file.toPath(), data == null ? new byte[0] : data);
  }
}
