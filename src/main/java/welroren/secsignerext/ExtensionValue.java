package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.RoleSyntax;

/**
 * The value of an extension or attribute of a certificate; its text is the first string in it (a
 * role: the role's name).
 */
public class ExtensionValue {

  private final String text;

  protected ExtensionValue(String text) {
    this.text = text;
  }

  static ExtensionValue of(CryptoParams type, ASN1Encodable value) {
    if (value instanceof ASN1Boolean) {
      return new FlagExtensionValue(((ASN1Boolean) value).isTrue());
    }
    if (type.matches(CryptoParams.ROLE_EXTENSION)) {
      return new ExtensionValue(RoleSyntax.getInstance(value).getRoleNameAsString());
    }
    return new ExtensionValue(text(value));
  }

  /** The first string in the value, depth first; the value as text when there is none. */
  static String text(ASN1Encodable value) {
    String text = findString(value);
    return text != null ? text : String.valueOf(value);
  }

  private static String findString(ASN1Encodable value) {
    if (value instanceof ASN1String) {
      return ((ASN1String) value).getString();
    }
    if (value instanceof ASN1TaggedObject && ((ASN1TaggedObject) value).isExplicit()) {
      return findString(((ASN1TaggedObject) value).getExplicitBaseObject());
    }
    ASN1Encodable[] elements = value instanceof ASN1Sequence ? ((ASN1Sequence) value).toArray()
        : value instanceof ASN1Set ? ((ASN1Set) value).toArray() : new ASN1Encodable[0];
    for (ASN1Encodable element : elements) {
      String text = findString(element);
      if (text != null) {
        return text;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return text;
  }
}
