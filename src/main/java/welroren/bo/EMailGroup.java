/*
 * Holds the shared sender and layout values of one mail group as a plain mutable bean, with a
 * getter and setter for every column. Unlike the BusinessObject rows it keeps its own id field. No
 * setter checks or converts its value, so the codes, colours and font references are stored
 * exactly as given.
 */
package welroren.bo;

/**
 * A mail group of an organisation (table EMailGroup): the sender, header, logo, font and colours
 * that the mails of its patterns share. Logo placement: 1 top, 2 bottom; logo position: 1 left,
 * 2 centre, 3 right.
 */
public class EMailGroup {

  private Long id;
  private Long orgId;
  private String header;
  private String senderAddress;
  /**
   * The array is stored by reference, not copied, so later changes the caller makes to it show
   * through getLogo.
   */
  private byte[] logo;
  /**
   * Boxed and unchecked: null when unset, and a number outside the documented codes is kept as is,
   * so readers must handle both.
   */
  private Long logoPlacement;
  private Long logoPosition;
  /**
   * The font is held both as the id of a font row and as a family name; nothing here keeps the two
   * in step.
   */
  private Long fontId;
  private String fontFamily;
  /**
   * The colours are free text with no format check, so whatever a caller sets reaches the mail
   * layout unchanged.
   */
  private String summaryBg;
  private String bg;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public String getHeader() {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public String getSenderAddress() {
    return senderAddress;
  }

  public void setSenderAddress(String senderAddress) {
    this.senderAddress = senderAddress;
  }

  public byte[] getLogo() {
    return logo;
  }

  public void setLogo(byte[] logo) {
    this.logo = logo;
  }

  public Long getLogoPlacement() {
    return logoPlacement;
  }

  public void setLogoPlacement(Long logoPlacement) {
    this.logoPlacement = logoPlacement;
  }

  public Long getLogoPosition() {
    return logoPosition;
  }

  public void setLogoPosition(Long logoPosition) {
    this.logoPosition = logoPosition;
  }

  public Long getFontId() {
    return fontId;
  }

  public void setFontId(Long fontId) {
    this.fontId = fontId;
  }

  public String getFontFamily() {
    return fontFamily;
  }

  public void setFontFamily(String fontFamily) {
    this.fontFamily = fontFamily;
  }

  public String getSummaryBg() {
    return summaryBg;
  }

  public void setSummaryBg(String summaryBg) {
    this.summaryBg = summaryBg;
  }

  public String getBg() {
    return bg;
  }

  public void setBg(String bg) {
    this.bg = bg;
  }
}
