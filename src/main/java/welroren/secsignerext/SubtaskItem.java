/*
 * Holds what one page of the external signer's wizard shows and its state, under a name fixed at
 * construction. Apart from that name and the finished and skipped flags, which only have getters
 * here, each property is a plain field written by its setter and read back unchanged by its
 * getter, with no checks or derived values between them. Object fields start as null, boolean ones
 * as false.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * A page of the external signer's wizard (a subtask, e.g. Info, OtpAccess, Sign, Done) with what it
 * shows: the sender and note, the signer's names and masked phone number, the OTP state, the forms
 * and documents. Its properties are the placeholders of its page (%name%, %displayname%, ...).
 */
public class SubtaskItem {

  /**
   * The page's identity; SubtaskList.render writes it, HTML-escaped, both as the data-subtask
   * attribute and as the item text.
   */
  private final String name;
  private boolean hidden;
  /**
   * Read by SubtaskList.render to add the finished class to the page's list item.
   */
  private boolean finished;
  private boolean skipped;
  private String note;
  private String message;
  private String sender;
  private String profileFirstName;
  private String profileLastName;
  private Long otpType;
  private boolean otpRequired;
  private boolean otpProvided;
  private String displayName;
  private String phoneDisplay;
  /**
   * Boxed although its setter takes an int, so null means never set; once set, no setter here can
   * make it null again.
   */
  private Integer countryCode;
  /**
   * Same as countryCode: null until setPhoneNumber is called with a long.
   */
  private Long phoneNumber;
  private String email;
  private String firstName;
  private String lastName;
  private String instanceIds;
  private Long formId;
  private boolean hasForms;
  private boolean showAllowed;
  /**
   * Boxed so that null, meaning not set, stays apart from an explicit false.
   */
  private Boolean allowMultiple;
  private List<String> items;
  private boolean allowSkip;

  public SubtaskItem(String name) {
    this.name = name;
  }

  /** True for no name (null or empty). */
  public static boolean isEmptyName(String name) {
    // Only null and zero length count as empty; a name of blanks such as " " gives false.
    return name == null || name.isEmpty();
  }

  public String getName() {
    return name;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public boolean isFinished() {
    return finished;
  }

  public boolean isSkipped() {
    return skipped;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getSender() {
    return sender;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public String getProfileFirstName() {
    return profileFirstName;
  }

  public void setProfileFirstName(String profileFirstName) {
    this.profileFirstName = profileFirstName;
  }

  public String getProfileLastName() {
    return profileLastName;
  }

  public void setProfileLastName(String profileLastName) {
    this.profileLastName = profileLastName;
  }

  public Long getOtpType() {
    return otpType;
  }

  public void setOtpType(Long otpType) {
    this.otpType = otpType;
  }

  public boolean isOtpRequired() {
    return otpRequired;
  }

  public void setOtpRequired(boolean otpRequired) {
    this.otpRequired = otpRequired;
  }

  public boolean isOtpProvided() {
    return otpProvided;
  }

  public void setOtpProvided(boolean otpProvided) {
    this.otpProvided = otpProvided;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getPhoneDisplay() {
    return phoneDisplay;
  }

  public void setPhoneDisplay(String phoneDisplay) {
    this.phoneDisplay = phoneDisplay;
  }

  public Integer getCountryCode() {
    return countryCode;
  }

  /**
   * Autoboxed into the Integer field; a caller passing a null Integer gets a NullPointerException
   * at unboxing before this runs.
   */
  public void setCountryCode(int countryCode) {
    this.countryCode = countryCode;
  }

  public Long getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(long phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getInstanceIds() {
    return instanceIds;
  }

  public void setInstanceIds(String instanceIds) {
    this.instanceIds = instanceIds;
  }

  public Long getFormId() {
    return formId;
  }

  public void setFormId(Long formId) {
    this.formId = formId;
  }

  public boolean isHasForms() {
    return hasForms;
  }

  public void setHasForms(boolean hasForms) {
    this.hasForms = hasForms;
  }

  public boolean isShowAllowed() {
    return showAllowed;
  }

  public void setShowAllowed(boolean showAllowed) {
    this.showAllowed = showAllowed;
  }

  /**
   * Null when setAllowMultiple was never called or was given null, so unboxing the result directly
   * would throw.
   */
  public Boolean getAllowMultiple() {
    return allowMultiple;
  }

  public void setAllowMultiple(Boolean allowMultiple) {
    this.allowMultiple = allowMultiple;
  }

  public List<String> getItems() {
    return items;
  }

  /**
   * Stores the caller's list itself, so later changes to that list show through getItems.
   */
  public void setItems(List<String> items) {
    this.items = items;
  }

  public boolean isAllowSkip() {
    return allowSkip;
  }

  public void setAllowSkip(boolean allowSkip) {
    this.allowSkip = allowSkip;
  }
}
