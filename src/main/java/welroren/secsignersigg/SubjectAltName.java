/*
 * Parses the extension's DER value with Bouncy Castle's GeneralNames, both to wrap each name in
 * this package's GeneralName and to format the whole value for display.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * The subject alternative name extension (2.5.29.17).
 */
public class SubjectAltName extends X509Extension {

  public SubjectAltName(boolean critical, byte[] value) {
    super(critical, value);
  }

  public List<GeneralName> getNames() {
    List<GeneralName> names = new ArrayList<>();
    // The value is parsed anew on each call, so each call returns a fresh list.
    for (org.bouncycastle.asn1.x509.GeneralName name : GeneralNames.getInstance(getValue()).getNames()) {
      names.add(new GeneralName(name));
    }
    return names;
  }

  @Override
  public String toString() {
    return GeneralNames.getInstance(getValue()).toString();
  }
}
