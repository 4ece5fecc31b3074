package welroren.secsignerext;

/**
 * A pre-shared key that a TLS 1.3 ClientHello offers: the identity (a session ticket) and its
 * binder.
 */
public class PskIdentity {

  private final byte[] identity;
  private final byte[] binder;

  public PskIdentity(byte[] identity, byte[] binder) {
    this.identity = identity;
    this.binder = binder;
  }

  public byte[] getIdentity() {
    return identity;
  }

  public byte[] getBinder() {
    return binder;
  }
}
