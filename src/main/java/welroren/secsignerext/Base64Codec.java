/*
 * Converts bytes to and from padded Base64 text with the JDK's basic encoder and decoder.
 */
package welroren.secsignerext;

import java.util.Base64;

/**
 * Base64 encoding (RFC 4648, with padding).
 */
public class Base64Codec {

  public static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String text) {
    // Throws IllegalArgumentException on line breaks or URL-safe characters, which the basic
    // decoder rejects.
    return Base64.getDecoder().decode(text);
  }
}
