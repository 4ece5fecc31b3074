/*
 * Keeps the settings of one signature appearance in a single insertion-ordered map keyed by
 * setting name. Every setter goes through set, which stores a value or removes the key on null,
 * and every getter reads the map back with a cast. Boolean settings that have a default are read
 * through flag, which returns the default while the key is absent. getAppearanceLines combines
 * several settings into the text lines of the appearance, and getSettings exposes the whole map to
 * callers.
 */
package welroren.pdf;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of the visible signature (annotation) of a PDF signature: where it goes, its size,
 * the texts and images it shows and how. The settings are kept by name ({@link #getSettings()});
 * a setting not set has the PDF layer's default.
 */
public class PDFAnnotationDataItem {

  /**
   * A LinkedHashMap keeps the settings in the order they were first set, so getSettings iterates
   * in that order; setting an existing name again keeps its place, while clearing it with null and
   * then setting it again moves it to the end.
   */
  private final Map<String, Object> values = new LinkedHashMap<>();

  /** The settings set, by name (the name of the setter without "set", first letter in lower case). */
  public Map<String, Object> getSettings() {
    // Returns the live map, not a copy, so changes by the caller change this item, and a value of
    // another type put under a known name makes the matching getter or flag throw
    // ClassCastException.
    return values;
  }

  /** The contact info type of the signer's text (see SignerInfoUtil); 1 (the name) when not set. */
  public int getPdfSigAnnotContactInfoTypeId() {
    // The value is cast to Integer and unboxed only when present, so an unset setting yields 1
    // rather than a NullPointerException.
    Integer type = (Integer) values.get("pdfSigAnnotContactInfoTypeId");
    return type == null ? 1 : type;
  }

  /**
   * The text lines of the appearance: the signer (with the procuration addition), the signing
   * time as far as shown, the reason, the location and the description as far as shown.
   */
  public List<String> getAppearanceLines(Date signingTime) {
    // A new list on each call; it is empty when nothing is to be shown.
    List<String> lines = new ArrayList<>();
    // Shown unless pdfSigShowContactInfo is set to false, and only when a contact text is set;
    // e.g. contact Signer with addition (proxy) gives the line Signer (proxy), and without an
    // addition just Signer.
    if (flag("pdfSigShowContactInfo", true) && values.get("pdfSigContactInfo") != null) {
      lines.add(values.get("pdfSigContactInfo") + (values.get("procurationSignerNameAddition") == null ? ""
          : " " + values.get("procurationSignerNameAddition")));
    }
    // The date defaults to on and the time to off. Date only gives yyyy-MM-dd with a trailing
    // space, trimmed below; both give yyyy-MM-dd HH:mm:ss; time only gives HH:mm:ss; neither gives
    // an empty pattern and no line.
    String pattern = (flag("pdfSigShowDate", true) ? "yyyy-MM-dd " : "") + (flag("pdfSigShowTime", false) ? "HH:mm:ss" : "");
    if (!pattern.isEmpty()) {
      // A fresh SimpleDateFormat on each call shares no state between threads, as SimpleDateFormat
      // is not thread-safe; it uses the JVM's default time zone. signingTime must not be null
      // here, though it may be null when both date and time are off.
      lines.add(new SimpleDateFormat(pattern.trim()).format(signingTime));
    }
    // Each pair is a show flag and the setting it shows, and all three flags default to off.
    // pdfShowDescription controls both description settings, so when both are set two description
    // lines follow, pdfSignatureDescription first.
    for (String[] text : new String[][] {{"pdfShowReason", "pdfSigReason"}, {"pdfShowLocation", "pdfSigLocation"},
        {"pdfShowDescription", "pdfSignatureDescription"}, {"pdfShowDescription", "pdfSigDescription"}}) {
      if (flag(text[0], false) && values.get(text[1]) != null) {
        // String.valueOf gives the line text; the setters for these settings only store Strings.
        lines.add(String.valueOf(values.get(text[1])));
      }
    }
    return lines;
  }

  /**
   * Null removes the name, so the map holds only the settings actually set, and flag and the
   * getters fall back to their defaults again.
   */
  private void set(String name, Object value) {
    if (value == null) {
      values.remove(name);
    } else {
      values.put(name, value);
    }
  }

  /**
   * unset is the value returned while the name is absent; e.g. flag("pdfSigShowTime", false) stays
   * false until setPdfSigShowTime(true).
   */
  private boolean flag(String name, boolean unset) {
    Object value = values.get(name);
    return value == null ? unset : (Boolean) value;
  }

  public void setPdfSigPositionInFormField(String value) {
    set("pdfSigPositionInFormField", value);
  }

  public void setPdfSigPositionInOutlineName(String value) {
    set("pdfSigPositionInOutlineName", value);
  }

  public void setPdfDisplayAnnotation(Boolean value) {
    set("pdfDisplayAnnotation", value);
  }

  public void setPdfEmptyAnnotationContent(Boolean value) {
    set("pdfEmptyAnnotationContent", value);
  }

  public void setPdfSigPosition(Integer value) {
    set("pdfSigPosition", value);
  }

  /**
   * The array itself is stored, not a copy, and getPdfSigPositionArray returns that same array, so
   * changing its elements later changes this setting. The same holds for the byte and String
   * arrays set below.
   */
  public void setPdfSigPositionArray(int[] value) {
    set("pdfSigPositionArray", value);
  }

  public void setPdfSignaturePositionUsesPercent(Boolean value) {
    set("pdfSignaturePositionUsesPercent", value);
  }

  public void setPdfSigWidth(Integer value) {
    set("pdfSigWidth", value);
  }

  public void setPdfSigHeight(Integer value) {
    set("pdfSigHeight", value);
  }

  public void setPdfSigBackgroundImage(byte[] value) {
    set("pdfSigBackgroundImage", value);
  }

  public void setPdfSigDescription(String value) {
    set("pdfSigDescription", value);
  }

  public void setPdfSignatureDescription(String value) {
    set("pdfSignatureDescription", value);
  }

  public void setPdfSigLocation(String value) {
    set("pdfSigLocation", value);
  }

  public void setPdfSigReason(String value) {
    set("pdfSigReason", value);
  }

  public void setPdfSigContactInfo(String value) {
    set("pdfSigContactInfo", value);
  }

  public void setPdfSigAnnotContactInfoTypeId(Integer value) {
    set("pdfSigAnnotContactInfoTypeId", value);
  }

  public void setPdfSigPadding(Integer value) {
    set("pdfSigPadding", value);
  }

  /**
   * The padding settings, like the other settings that have no getter here, are reachable only
   * through getSettings.
   */
  public void setPaddingLeft(Integer value) {
    set("paddingLeft", value);
  }

  public void setPaddingTop(Integer value) {
    set("paddingTop", value);
  }

  public void setPaddingRight(Integer value) {
    set("paddingRight", value);
  }

  public void setPaddingBottom(Integer value) {
    set("paddingBottom", value);
  }

  /**
   * Passing null clears the setting, so the date is shown again, as by default.
   */
  public void setPdfSigShowDate(Boolean value) {
    set("pdfSigShowDate", value);
  }

  public void setPdfSigShowTime(Boolean value) {
    set("pdfSigShowTime", value);
  }

  public void setPdfSigShowContactInfo(Boolean value) {
    set("pdfSigShowContactInfo", value);
  }

  public void setPdfShowReason(Boolean value) {
    set("pdfShowReason", value);
  }

  public void setPdfShowLocation(Boolean value) {
    set("pdfShowLocation", value);
  }

  public void setPdfShowDescription(Boolean value) {
    set("pdfShowDescription", value);
  }

  public void setPdfSigAnnotLabels(String value) {
    set("pdfSigAnnotLabels", value);
  }

  public void setPdfShowSignedPhrase(Boolean value) {
    set("pdfShowSignedPhrase", value);
  }

  public void setPdfSigScaleAnnotElements(Boolean value) {
    set("pdfSigScaleAnnotElements", value);
  }

  public void setAdjustWidth(Boolean value) {
    set("adjustWidth", value);
  }

  public void setAdjustHeight(Boolean value) {
    set("adjustHeight", value);
  }

  public void setPdfSigFontSize(Integer value) {
    set("pdfSigFontSize", value);
  }

  public void setPdfSigInitialFontSize(Integer value) {
    set("pdfSigInitialFontSize", value);
  }

  public void setPdfSigInitialHandwritingFontFace(String value) {
    set("pdfSigInitialHandwritingFontFace", value);
  }

  public void setPdfSigFontColor(Color value) {
    set("pdfSigFontColor", value);
  }

  public void setPdfSigBackgroundColor(Color value) {
    set("pdfSigBackgroundColor", value);
  }

  public void setPdfTransparentBackground(Boolean value) {
    set("pdfTransparentBackground", value);
  }

  public void setPdfSigBackgroundImageLayout(Integer value) {
    set("pdfSigBackgroundImageLayout", value);
  }

  public void setFrameColor(Color value) {
    set("frameColor", value);
  }

  public void setFrameThickness(Integer value) {
    set("frameThickness", value);
  }

  public void setPdfShowSignerIcon(Boolean value) {
    set("pdfShowSignerIcon", value);
  }

  public void setPdfSignatureSignerIcon(byte[] value) {
    set("pdfSignatureSignerIcon", value);
  }

  public void setPdfShowSignerIconAsHighAsAnnotation(Boolean value) {
    set("pdfShowSignerIconAsHighAsAnnotation", value);
  }

  public void setPdfShowSignerIconLayout(Integer value) {
    set("pdfShowSignerIconLayout", value);
  }

  public void setPdfShowSignerIconIndex(Integer value) {
    set("pdfShowSignerIconIndex", value);
  }

  public void setPdfSigUserSignatureImageAsHighAsAnnotation(Boolean value) {
    set("pdfSigUserSignatureImageAsHighAsAnnotation", value);
  }

  public void setPdfSigUserSignatureImageLayout(Integer value) {
    set("pdfSigUserSignatureImageLayout", value);
  }

  public void setPdfSigUserSignatureImageIndex(Integer value) {
    set("pdfSigUserSignatureImageIndex", value);
  }

  public void setPdfSigUserSignatureImageAsBackgroundImage(Boolean value) {
    set("pdfSigUserSignatureImageAsBackgroundImage", value);
  }

  public void setPdfSigBackgroundImageTextOverlay(Boolean value) {
    set("pdfSigBackgroundImageTextOverlay", value);
  }

  public void setPdfSigUserSignatureImage(byte[] value) {
    set("pdfSigUserSignatureImage", value);
  }

  public void setPdfSigUserInitial(String value) {
    set("pdfSigUserInitial", value);
  }

  public void setProcurationSignerNameAddition(String value) {
    set("procurationSignerNameAddition", value);
  }

  public void setLanguageCode(String value) {
    set("languageCode", value);
  }

  public void setIsEndorsement(Boolean value) {
    set("isEndorsement", value);
  }

  public void setIsInitials(Boolean value) {
    set("isInitials", value);
  }

  public void setIsVirtualFormField(Boolean value) {
    set("isVirtualFormField", value);
  }

  public void setIsAnnotationOnly(Boolean value) {
    set("isAnnotationOnly", value);
  }

  public void setSigPosAlignment(String value) {
    set("sigPosAlignment", value);
  }

  public void setJpgConversion(String value) {
    set("jpgConversion", value);
  }

  public void setPngTransparency(String value) {
    set("pngTransparency", value);
  }

  /**
   * Keys and values are stored as two separate arrays; nothing here checks that they have the same
   * length.
   */
  public void setSignatureInfoKeys(String[] value) {
    set("signatureInfoKeys", value);
  }

  public void setSignatureInfoValues(String[] value) {
    set("signatureInfoValues", value);
  }

  public String getPdfSigPositionInFormField() {
    return (String) values.get("pdfSigPositionInFormField");
  }

  public String getPdfSigPositionInOutlineName() {
    return (String) values.get("pdfSigPositionInOutlineName");
  }

  /**
   * Returns null when unset, unlike the flag-based getters below, which return primitive defaults.
   */
  public Boolean getPdfEmptyAnnotationContent() {
    return (Boolean) values.get("pdfEmptyAnnotationContent");
  }

  public Integer getPdfSigPosition() {
    return (Integer) values.get("pdfSigPosition");
  }

  public int[] getPdfSigPositionArray() {
    return (int[]) values.get("pdfSigPositionArray");
  }

  public Integer getPdfSigWidth() {
    return (Integer) values.get("pdfSigWidth");
  }

  public Integer getPdfSigHeight() {
    return (Integer) values.get("pdfSigHeight");
  }

  public byte[] getPdfSigBackgroundImage() {
    return (byte[]) values.get("pdfSigBackgroundImage");
  }

  public String getPdfSigReason() {
    return (String) values.get("pdfSigReason");
  }

  public String getPdfSigLocation() {
    return (String) values.get("pdfSigLocation");
  }

  public String getPdfSigContactInfo() {
    return (String) values.get("pdfSigContactInfo");
  }

  public Integer getPdfSigFontSize() {
    return (Integer) values.get("pdfSigFontSize");
  }

  public byte[] getPdfSigUserSignatureImage() {
    return (byte[]) values.get("pdfSigUserSignatureImage");
  }

  public String getPdfSigUserInitial() {
    return (String) values.get("pdfSigUserInitial");
  }

  public String getLanguageCode() {
    return (String) values.get("languageCode");
  }

  public String getSigPosAlignment() {
    return (String) values.get("sigPosAlignment");
  }

  public String[] getSignatureInfoKeys() {
    return (String[]) values.get("signatureInfoKeys");
  }

  public String[] getSignatureInfoValues() {
    return (String[]) values.get("signatureInfoValues");
  }

  public boolean getPdfDisplayAnnotation() {
    // The only flag getter here that defaults to true, so the appearance is displayed unless this
    // is set to false.
    return flag("pdfDisplayAnnotation", true);
  }

  public boolean getIsEndorsement() {
    return flag("isEndorsement", false);
  }

  public boolean getIsInitials() {
    return flag("isInitials", false);
  }

  public boolean getIsVirtualFormField() {
    return flag("isVirtualFormField", false);
  }

  public boolean getIsAnnotationOnly() {
    return flag("isAnnotationOnly", false);
  }

  public boolean getPdfSignaturePositionUsesPercent() {
    return flag("pdfSignaturePositionUsesPercent", false);
  }

  // The signing unit's call (SignUnit).

  /** The signer's icon of the appearance (an image), null when not set. */
  public byte[] getPdfSignatureSignerIcon() {
    return (byte[]) values.get("pdfSignatureSignerIcon");
  }
}
