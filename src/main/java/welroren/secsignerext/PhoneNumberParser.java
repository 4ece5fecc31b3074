package welroren.secsignerext;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Reads phone numbers in international form ("+49 170 1234567").
 */
public final class PhoneNumberParser {

  private PhoneNumberParser() {
  }

  /** The number; an IllegalArgumentException for a text that is none. */
  public static PhoneNumber parse(String text) {
    PhoneNumber number = new PhoneNumber();
    try {
      PhoneNumberUtil.getInstance().parse(text, "ZZ", number);
    } catch (NumberParseException e) {
      throw new IllegalArgumentException("No phone number: " + text, e);
    }
    return number;
  }
}
