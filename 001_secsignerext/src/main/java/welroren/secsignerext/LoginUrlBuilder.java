package welroren.secsignerext;

/**
 * Where users log in to the dashboard.
 */
public final class LoginUrlBuilder {

  private LoginUrlBuilder() {
  }

  /** The path of the dashboard login. */
  public static String getLoginPath() {
    return "/rest/login/v1/DashboardLogin";
  }
}
