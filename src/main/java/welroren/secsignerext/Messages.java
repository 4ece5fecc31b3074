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

  /** The text of the message with {0} replaced by the argument. */
  public static String format(int id, String argument) {
    String text = get(id);
    return text.contains("{0}") ? text.replace("{0}", argument) : text + " " + argument;
  }

  /** The same as {@link #format(int, String)}. */
  public static String get(int id, String argument) {
    return format(id, argument);
  }

  /** The same as {@link #get(int)}. */
  public static String getText(int id) {
    return get(id);
  }

  /** The same as {@link #format(int, String)}. */
  public static String getText(int id, String argument) {
    return format(id, argument);
  }
}
