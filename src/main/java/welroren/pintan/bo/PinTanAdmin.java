/*
 * Holds the rules for PINs and passwords as mutable fields with plain getters and setters. It only
 * stores the rules; nothing here checks a PIN against them.
 */
package welroren.pintan.bo;

/**
 * The rules for PINs and passwords: the length and which characters, how many of each kind at
 * least. By default any letters and digits, no special characters, at least 8 characters.
 */
public class PinTanAdmin {

  /**
   * No setter checks its value or compares it with the others, so a negative length, or
   * minNumDigits 2 together with allowDigits false, is stored as is.
   */
  private int minPinLength = 8;
  private boolean allowDigits = true;
  private boolean allowLowerCase = true;
  private boolean allowUpperCase = true;
  /**
   * Unlike the three flags above it has no initializer, so it starts as false.
   */
  private boolean allowSpecialChars;
  /**
   * The three minimum counts start at 0, so by default no kind of character is required, and each
   * count is kept apart from its allow flag.
   */
  private int minNumDigits;
  private int minNumLowerCase;
  private int minNumUpperCase;

  public int getMinPinLength() {
    return minPinLength;
  }

  public void setMinPinLength(int minPinLength) {
    this.minPinLength = minPinLength;
  }

  public boolean isAllowDigits() {
    return allowDigits;
  }

  public void setAllowDigits(boolean allowDigits) {
    this.allowDigits = allowDigits;
  }

  public boolean isAllowLowerCase() {
    return allowLowerCase;
  }

  public void setAllowLowerCase(boolean allowLowerCase) {
    this.allowLowerCase = allowLowerCase;
  }

  public boolean isAllowUpperCase() {
    return allowUpperCase;
  }

  public void setAllowUpperCase(boolean allowUpperCase) {
    this.allowUpperCase = allowUpperCase;
  }

  public boolean isAllowSpecialChars() {
    return allowSpecialChars;
  }

  public void setAllowSpecialChars(boolean allowSpecialChars) {
    this.allowSpecialChars = allowSpecialChars;
  }

  public int getMinNumDigits() {
    return minNumDigits;
  }

  public void setMinNumDigits(int minNumDigits) {
    this.minNumDigits = minNumDigits;
  }

  public int getMinNumLowerCase() {
    return minNumLowerCase;
  }

  public void setMinNumLowerCase(int minNumLowerCase) {
    this.minNumLowerCase = minNumLowerCase;
  }

  public int getMinNumUpperCase() {
    return minNumUpperCase;
  }

  public void setMinNumUpperCase(int minNumUpperCase) {
    this.minNumUpperCase = minNumUpperCase;
  }
}
