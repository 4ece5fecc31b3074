package welroren.secsignerext;

/**
 * An organisation (table Organization): its default language code.
 */
public class Organization {

  private final String defaultLanguage;

  public Organization(String defaultLanguage) {
    this.defaultLanguage = defaultLanguage;
  }

  public String getDefaultLanguage() {
    return defaultLanguage;
  }
}
