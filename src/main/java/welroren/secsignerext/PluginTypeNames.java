package welroren.secsignerext;

/**
 * The names of the plugin types of plugin registrations.
 */
public final class PluginTypeNames {

  private static final String[] NAMES = {"Atlassian", "Nextcloud", "Shibboleth", "Custom", "TYPO3", "ADFS", "Keycloak"};

  private PluginTypeNames() {
  }

  /** The name of the type 1 to 7; "Unknown" for any other. */
  public static String getName(int pluginType) {
    return pluginType >= 1 && pluginType <= NAMES.length ? NAMES[pluginType - 1] : "Unknown";
  }
}
