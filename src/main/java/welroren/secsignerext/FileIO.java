/*
 * Reads a whole file into a byte array through java.nio, as a static helper.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File reading helpers.
 */
public final class FileIO {

  private FileIO() {
  }

  public static byte[] readBytes(File file) throws IOException {
    // The entire file is loaded into memory at once.
    return Files.readAllBytes(file.toPath());
  }
}
