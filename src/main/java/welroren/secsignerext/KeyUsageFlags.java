package welroren.secsignerext;

/**
 * The flags an {@link AttributeCertStore} keeps for a key: bit 1 signing allowed, bit 2 signing
 * restricted.
 */
public final class KeyUsageFlags {

  private KeyUsageFlags() {
  }

  public static boolean isSigningAllowed(int flags) {
    return 0 != (flags & 1);
  }

  public static boolean isSigningRestricted(int flags) {
    return 0 != (flags & 2);
  }
}
