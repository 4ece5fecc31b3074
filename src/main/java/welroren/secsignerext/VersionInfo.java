package welroren.secsignerext;

/**
 * The program's version.
 */
public final class VersionInfo {

  private VersionInfo() {
  }

  /** The Implementation-Version of the program's jar manifest, "unknown" when it has none. */
  public static String getVersion() {
    String version = VersionInfo.class.getPackage().getImplementationVersion();
    return version == null ? "unknown" : version;
  }
}
