package welroren.secsignersigg;

/**
 * The types of remote signature providers (RemoteSigProv.Type): 1 and 2 sign-me, 3 and 4 Swisscom,
 * 5 the DocuSign signature appliance.
 */
public final class ProviderKinds {

  private ProviderKinds() {
  }

  public static boolean isSignMe(int type) {
    return type == 1 || type == 2;
  }

  public static boolean isSwisscom(int type) {
    return type == 3 || type == 4;
  }

  public static boolean isDocusign(int type) {
    return type == 5;
  }

  public static String getName(Long type) {
    return type == null ? "none" : isSignMe(type.intValue()) ? "sign-me" : isSwisscom(type.intValue()) ? "Swisscom"
        : isDocusign(type.intValue()) ? "DocuSign" : "type " + type;
  }
}
