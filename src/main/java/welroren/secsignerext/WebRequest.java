package welroren.secsignerext;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * What the web server's connections and requests share: the charset of their text.
 */
public interface WebRequest {

  Charset CHARSET = StandardCharsets.UTF_8;
}
