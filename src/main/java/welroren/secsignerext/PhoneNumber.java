package welroren.secsignerext;

import com.google.i18n.phonenumbers.Phonenumber;

/**
 * A phone number: country code and national number (see {@link PhoneNumberParser}).
 */
public class PhoneNumber extends Phonenumber.PhoneNumber {

  private static final long serialVersionUID = 1L;
}
