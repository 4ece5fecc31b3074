package welroren.secsignerext;

import java.text.ParseException;

/**
 * The card's answer to a GENERAL AUTHENTICATE of PACE: the data objects of its 7C template.
 */
public class GeneralAuthResponse {

  private final byte[][] objects = new byte[6][];

  /**
   * @param expectedTags the objects the step may answer, a bit each: 1 encrypted nonce (80), 2
   *        mapping data (82), 4 ephemeral key (84), 8 token (86), 16 CAR (87), 32 previous CAR (88)
   */
  public GeneralAuthResponse(byte[] data, int expectedTags) throws ParseException {
    DynamicAuthData template;
    try {
      template = new DynamicAuthData(data);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new ParseException("Truncated GENERAL AUTHENTICATE response", 0);
    }
    if (0x7C != template.getTag()) {
      throw new ParseException("The GENERAL AUTHENTICATE response has tag " + Integer.toHexString(template.getTag()), 0);
    }
    byte[] rest = template.getValue();
    while (rest.length > 1) {
      DynamicAuthData object = new DynamicAuthData(rest);
      int index = object.getTag() < 0x86 ? (object.getTag() - 0x80) / 2 : object.getTag() - 0x83;
      if (index < 0 || index > 5 || 0 == (expectedTags & (1 << index))) {
        throw new ParseException("Unexpected object " + Integer.toHexString(object.getTag()) + " in the response", 0);
      }
      objects[index] = object.getValue();
      rest = object.getNext();
    }
  }

  public byte[] getEncryptedNonce() {
    return objects[0];
  }

  public byte[] getMapPublicKey() {
    return objects[1];
  }

  public byte[] getEphemeralPublicKey() {
    return objects[2];
  }

  public byte[] getAuthToken() {
    return objects[3];
  }

  public byte[] getAuthReference() {
    return objects[4];
  }

  public byte[] getPreviousAuthReference() {
    return objects[5];
  }
}
