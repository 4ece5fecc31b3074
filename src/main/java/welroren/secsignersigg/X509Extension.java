package welroren.secsignersigg;

/**
 * An extension of an X.509 certificate: its critical flag and its value (the DER encoding inside
 * the extnValue octet string).
 */
public class X509Extension {

  private final boolean critical;
  private final byte[] value;

  public X509Extension(boolean critical, byte[] value) {
    this.critical = critical;
    this.value = value;
  }

  public boolean isCritical() {
    return critical;
  }

  public byte[] getValue() {
    return value;
  }
}
