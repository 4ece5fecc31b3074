package welroren.bo;

/**
 * A font of an organisation's theme (table OrgThemeFont): its name, style (e.g. "normal",
 * "italic") and font file.
 */
public class OrgThemeFont {

  private String name;
  private String style;
  private byte[] fileData;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getStyle() {
    return style;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public byte[] getFileData() {
    return fileData;
  }

  public void setFileData(byte[] fileData) {
    this.fileData = fileData;
  }
}
