package welroren.secsignersigg;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * One name of a subject alternative name extension.
 */
public class GeneralName {

  private final org.bouncycastle.asn1.x509.GeneralName name;

  public GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
    this.name = name;
  }

  /** The directory name; null for a name of another kind. */
  public DistinguishedName getDirectoryName() {
    if (name.getTagNo() != org.bouncycastle.asn1.x509.GeneralName.directoryName) {
      return null;
    }
    return new DistinguishedName(X500Name.getInstance(name.getName()));
  }
}
