package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A font of an organisation's theme (table OrgThemeFont): its name, style (e.g. "normal",
 * "italic"), font file and description.
 */
public class OrgThemeFont extends BusinessObject {

  private Long orgId;
  private String name;
  private String style;
  private byte[] fileData;
  private String description;

  /** The id column of table OrgThemeFont. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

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

  public void setDescription(String description) {
    this.description = description;
  }
}
