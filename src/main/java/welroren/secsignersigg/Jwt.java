package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * A JSON web signature in compact serialization (header.payload.signature, each base64url).
 */
public class Jwt {

  private final JSONObject header;
  private final JSONObject payload;
  private final byte[] signingInput;
  private final byte[] signature;

  /**
   * @param compact the compact serialization; a part that is no base64url, or a header or payload
   *     that is no JSON object, gives an unchecked exception
   */
  public Jwt(String compact) {
    String[] parts = compact.split("\\.");
    if (parts.length != 3) {
      throw new IllegalArgumentException("A JWS has three parts, not " + parts.length);
    }
    Base64.Decoder decoder = Base64.getUrlDecoder();
    header = new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
    payload = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
    signingInput = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
    signature = decoder.decode(parts[2]);
  }

  public JSONObject getHeader() {
    return header;
  }

  /** The claim of the payload as text (numbers and booleans too); null if it is missing. */
  public String getClaim(String name) {
    return payload.has(name) ? String.valueOf(payload.get(name)) : null;
  }

  /** What the signature is over: the ASCII of header.payload. */
  public byte[] getSigningInput() {
    return signingInput;
  }

  public byte[] getSignature() {
    return signature;
  }
}
