package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The program's message texts by number, from the resource messages.properties.
 */
public final class Messages {

  private static final Properties texts = new Properties();

  static {
    try (InputStream in = Messages.class.getResourceAsStream("/messages.properties")) {
      if (in != null) {
        texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      Log.error("Cannot read the message texts: " + e.getMessage());
    }
  }

  private Messages() {
  }

  /** The text of the message; "[number]" when there is none. */
  public static String get(int id) {
    return texts.getProperty(String.valueOf(id), "[" + id + "]");
  }
}
