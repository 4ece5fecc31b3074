package welroren.secsignerext;

/**
 * The address of a mail group's page: the list of its patterns, which the template admin
 * (rest/v1/EMailPattern) serves under EMailGroup/&lt;id&gt;.
 */
public final class EMailGroupHandler {

  public static final String BASE_URL = "/rest/v1/EMailPattern/EMailGroup";

  private EMailGroupHandler() {
  }
}
