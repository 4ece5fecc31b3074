package welroren.secsignersigg;

import welroren.secsignerext.BusinessObject;

/**
 * The logo that an organisation shows as a type of logo (table ThemeLogoType, no id column): one
 * logo of the organisation's theme for each type.
 */
public class ThemeLogoType extends BusinessObject {

  private Long orgId;
  private String logoType;
  private Long orgThemeImageId;

  public ThemeLogoType(Long orgId, String logoType, Long orgThemeImageId) {
    this.orgId = orgId;
    this.logoType = logoType;
    this.orgThemeImageId = orgThemeImageId;
  }

  @Override
  public String idColumn() {
    return null;
  }

  public void setOrgThemeImageId(Long orgThemeImageId) {
    this.orgThemeImageId = orgThemeImageId;
  }
}
