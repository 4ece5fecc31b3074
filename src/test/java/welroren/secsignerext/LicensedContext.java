package welroren.secsignerext;

/**
 * The application context with a licence set, for the tests of what lies behind a licence check
 * (which they call directly, with this context).
 */
public final class LicensedContext {

  private LicensedContext() {
  }

  public static RequestContext create() {
    return new RequestContext(RequestContext.getInstance().getSettings()) {
      @Override
      public Licence getLicence() {
        return new Licence(null) {
          @Override
          public boolean isSet() {
            return true;
          }
        };
      }
    };
  }
}
