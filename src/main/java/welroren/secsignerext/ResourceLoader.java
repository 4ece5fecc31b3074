package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads the server's built-in resources from the class path.
 */
public class ResourceLoader {

  /** The resource as a file, or null when there is none. */
  public HttpResponse loadResource(String name) throws IOException {
    URL url = getClass().getClassLoader().getResource(name);
    if (url == null || url.getPath().endsWith("/")
        || "file".equals(url.getProtocol()) && new File(url.getPath()).isDirectory()) {
      return null;
    }
    URLConnection connection = url.openConnection();
    long modified = connection.getLastModified();
    byte[] content = StreamUtil.readFully(connection.getInputStream());
    return new HttpResponse(content, modified, null, name.substring(name.lastIndexOf('/') + 1), null, null);
  }
}
