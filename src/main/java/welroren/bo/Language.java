package welroren.bo;

/**
 * A language of mail patterns and texts (table Language) with its English and German name.
 */
public class Language {

  private String englishName;
  private String germanName;

  public String getEnglishName() {
    return englishName;
  }

  public void setEnglishName(String englishName) {
    this.englishName = englishName;
  }

  public String getGermanName() {
    return germanName;
  }

  public void setGermanName(String germanName) {
    this.germanName = germanName;
  }
}
