/*
 * Carries one organisation's annotation settings for one annotation type as a row object whose
 * columns are read through getters. Only orgId and typeId have setters. Every flag is a boxed
 * Boolean read through an is-method that turns null into false, so an unset flag reads as off. The
 * sizes, texts, colours and images are returned boxed or by reference, null when unset. The two
 * workflow-related flags are the exception: they come back as Boolean.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The settings of the visible signature (annotation) of PDF signatures of an organisation for one
 * annotation type (table SigAnnotation): position and size, texts, fonts, colours, images and
 * which images the signer must or may give.
 */
public class SigAnnotation extends BusinessObject {

  /**
   * Write-only in this class: it has a setter and no getter.
   */
  private Long orgId;
  /**
   * Boxed Long, unlike the Integer used for the layout and index codes further down.
   */
  private Long typeId;
  private Boolean displayAnnotation;
  private String description;
  private String location;
  private String reason;
  private Integer contactInfoTypeId;
  private Integer width;
  private Integer height;
  /**
   * The single padding and the four side paddings are separate columns with separate getters; this
   * class does not derive one from the others.
   */
  private Integer padding;
  private Integer paddingLeft;
  private Integer paddingTop;
  private Integer paddingRight;
  private Integer paddingBottom;
  private Boolean showDate;
  private Boolean showTime;
  private Boolean showContactInfo;
  private Boolean showReason;
  private Boolean showLocation;
  private Boolean showDescription;
  private String annotLabels;
  private Boolean showSignedPhrase;
  private Boolean scaleAnnotElements;
  private Boolean adjustWidth;
  private Boolean adjustHeight;
  private Integer fontSize;
  private Integer initialFontSize;
  private String initialHandwritingFontFace;
  private String fontColor;
  private String backgroundColor;
  private Boolean transparentBackground;
  private Integer backgroundImageLayout;
  /**
   * The image arrays are handed out as stored, not copied, so a caller that edits the returned
   * bytes changes this object.
   */
  private byte[] backgroundImage;
  private String frameColor;
  private Integer frameThickness;
  private byte[] signerIcon;
  private Boolean showSignerIcon;
  private Boolean signerIconAsHighAsAnnotation;
  private Integer signerIconLayout;
  private Integer signerIconIndex;
  private Boolean userSignatureImageAsHighAsAnnotation;
  private Integer userSignatureImageLayout;
  private Integer userSignatureImageIndex;
  private Boolean userSignatureImageAsBackgroundImage;
  private Boolean backgroundImageTextOverlay;
  private Boolean signatureImageRequired;
  private Boolean automaticSignature;
  private Boolean automaticInitials;
  private Boolean profileSignature;
  private Boolean useWorkflowOptions;
  private Boolean allowTextSettingsOverride;
  private Boolean useItemSize;

  /**
   * Together with setTypeId, the only way this class offers to change a setting after the object
   * is filled.
   */
  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setTypeId(Long typeId) {
    this.typeId = typeId;
  }

  public Long getTypeId() {
    return typeId;
  }

  public String getDescription() {
    return description;
  }

  public String getLocation() {
    return location;
  }

  public String getReason() {
    return reason;
  }

  public Integer getContactInfoTypeId() {
    return contactInfoTypeId;
  }

  /**
   * Returned boxed, and null when the column is unset; unboxing into an int, for example int w =
   * a.getWidth(), throws NullPointerException in that case.
   */
  public Integer getWidth() {
    return width;
  }

  public Integer getHeight() {
    return height;
  }

  public Integer getPadding() {
    return padding;
  }

  public Integer getPaddingLeft() {
    return paddingLeft;
  }

  public Integer getPaddingTop() {
    return paddingTop;
  }

  public Integer getPaddingRight() {
    return paddingRight;
  }

  public Integer getPaddingBottom() {
    return paddingBottom;
  }

  public String getAnnotLabels() {
    return annotLabels;
  }

  public Integer getFontSize() {
    return fontSize;
  }

  public Integer getInitialFontSize() {
    return initialFontSize;
  }

  public String getInitialHandwritingFontFace() {
    return initialHandwritingFontFace;
  }

  public String getFontColor() {
    return fontColor;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public Integer getBackgroundImageLayout() {
    return backgroundImageLayout;
  }

  /**
   * Returns the stored array itself; null means no background image is set.
   */
  public byte[] getBackgroundImage() {
    return backgroundImage;
  }

  public String getFrameColor() {
    return frameColor;
  }

  public Integer getFrameThickness() {
    return frameThickness;
  }

  public byte[] getSignerIcon() {
    return signerIcon;
  }

  public Integer getSignerIconLayout() {
    return signerIconLayout;
  }

  public Integer getSignerIconIndex() {
    return signerIconIndex;
  }

  public Integer getUserSignatureImageLayout() {
    return userSignatureImageLayout;
  }

  public Integer getUserSignatureImageIndex() {
    return userSignatureImageIndex;
  }

  /**
   * Unlike the is-methods, this passes null through, so callers see three states: true, false and
   * unset. Unboxing it directly throws NullPointerException when the column is null.
   */
  public Boolean getUseWorkflowOptions() {
    return useWorkflowOptions;
  }

  /**
   * The same three states as getUseWorkflowOptions;
   * Boolean.TRUE.equals(getAllowTextSettingsOverride()) reads unset as false.
   */
  public Boolean getAllowTextSettingsOverride() {
    return allowTextSettingsOverride;
  }

  /**
   * Boolean.TRUE.equals gives true only for a stored TRUE. Both a null and a FALSE column give
   * false, and no NullPointerException is raised as plain unboxing would.
   */
  public boolean isDisplayAnnotation() {
    return Boolean.TRUE.equals(displayAnnotation);
  }

  public boolean isShowDate() {
    return Boolean.TRUE.equals(showDate);
  }

  public boolean isShowTime() {
    return Boolean.TRUE.equals(showTime);
  }

  public boolean isShowContactInfo() {
    return Boolean.TRUE.equals(showContactInfo);
  }

  public boolean isShowReason() {
    return Boolean.TRUE.equals(showReason);
  }

  public boolean isShowLocation() {
    return Boolean.TRUE.equals(showLocation);
  }

  public boolean isShowDescription() {
    return Boolean.TRUE.equals(showDescription);
  }

  public boolean isShowSignedPhrase() {
    return Boolean.TRUE.equals(showSignedPhrase);
  }

  public boolean isScaleAnnotElements() {
    return Boolean.TRUE.equals(scaleAnnotElements);
  }

  public boolean isAdjustWidth() {
    return Boolean.TRUE.equals(adjustWidth);
  }

  public boolean isAdjustHeight() {
    return Boolean.TRUE.equals(adjustHeight);
  }

  public boolean isTransparentBackground() {
    return Boolean.TRUE.equals(transparentBackground);
  }

  public boolean isShowSignerIcon() {
    return Boolean.TRUE.equals(showSignerIcon);
  }

  public boolean isSignerIconAsHighAsAnnotation() {
    return Boolean.TRUE.equals(signerIconAsHighAsAnnotation);
  }

  public boolean isUserSignatureImageAsHighAsAnnotation() {
    return Boolean.TRUE.equals(userSignatureImageAsHighAsAnnotation);
  }

  public boolean isUserSignatureImageAsBackgroundImage() {
    return Boolean.TRUE.equals(userSignatureImageAsBackgroundImage);
  }

  public boolean isBackgroundImageTextOverlay() {
    return Boolean.TRUE.equals(backgroundImageTextOverlay);
  }

  public boolean isSignatureImageRequired() {
    return Boolean.TRUE.equals(signatureImageRequired);
  }

  public boolean isAutomaticSignature() {
    return Boolean.TRUE.equals(automaticSignature);
  }

  public boolean isAutomaticInitials() {
    return Boolean.TRUE.equals(automaticInitials);
  }

  public boolean isProfileSignature() {
    return Boolean.TRUE.equals(profileSignature);
  }

  public boolean isUseItemSize() {
    return Boolean.TRUE.equals(useItemSize);
  }
}
