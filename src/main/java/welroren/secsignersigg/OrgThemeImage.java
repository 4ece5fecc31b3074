package welroren.secsignersigg;

import welroren.secsignerext.BusinessObject;

/**
 * A logo of an organisation's theme (table OrgThemeImage): its file name, description and image.
 */
public class OrgThemeImage extends BusinessObject {

  private Long orgId;
  private String name;
  private String description;
  private byte[] imageData;

  public OrgThemeImage(Long id, Long orgId) {
    setId(id);
    this.orgId = orgId;
  }

  /** The id column of table OrgThemeImage. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setImageData(byte[] imageData) {
    this.imageData = imageData;
  }
}
