package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * A JAR or ZIP archive held in memory: its files by entry name.
 */
public class JarArchive {

  protected final Map<String, HttpResponse> entries = new HashMap<>();

  protected JarArchive() {
  }

  public JarArchive(byte[] archive) throws IOException {
    load(archive);
  }

  /** Reads every file entry of the archive. */
  protected void load(byte[] archive) throws IOException {
    try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(archive))) {
      JarEntry entry;
      while ((entry = in.getNextJarEntry()) != null) {
        if (!entry.isDirectory()) {
          byte[] content = in.readAllBytes();
          entries.put(entry.getName(), new HttpResponse(content, entry.getTime(), (long) content.length,
              entry.getName(), entry.getAttributes(), null));
        }
      }
    }
  }

  /** The bytes of the entry, null when the archive has none. */
  public byte[] getEntryBytes(String name) {
    HttpResponse file = entries.get(name);
    return file == null ? null : file.getContent();
  }

  /** The entry as a file, null when the archive has none. */
  public HttpResponse getFile(String name) {
    return entries.get(name);
  }
}
