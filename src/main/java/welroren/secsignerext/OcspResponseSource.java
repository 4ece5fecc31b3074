package welroren.secsignerext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;

/**
 * A signed X.509 object of a certificate set or store: a certificate ({@link CertificateHolder}),
 * an attribute certificate or a CRL ({@link CrlRevocationSource}).
 */
public abstract class OcspResponseSource extends Asn1Object {

  protected OcspResponseSource(ASN1Encodable value) {
    super(value);
  }

  public abstract X500Principal getIssuer();

  /** The serial number; a CRL's number (null when it has none). */
  public abstract BigInteger getSerialNumber();

  /** The X.509 extensions, null when there are none. */
  protected abstract Extensions getExtensions();

  /** The value of the extension of the type as one element; null when there is none. */
  public ExtensionValue[] getExtensionValues(CryptoParams type) {
    Extension extension = getExtensions() == null ? null : getExtensions().getExtension(type.getOid());
    return extension == null ? null : new ExtensionValue[] {ExtensionValue.of(type, extension.getParsedValue())};
  }

  /**
   * The attributes of the directory attributes extension of the type, one {@link ComplexExtensionValue}
   * each; null when there is no such extension.
   */
  public ExtensionValue[] getDirectoryAttributeValues(CryptoParams type) {
    Extension extension = getExtensions() == null ? null : getExtensions().getExtension(type.getOid());
    if (extension == null) {
      return null;
    }
    List<ExtensionValue> values = new ArrayList<>();
    for (Object attribute : SubjectDirectoryAttributes.getInstance(extension.getParsedValue()).getAttributes()) {
      values.add(new ComplexExtensionValue((Attribute) attribute));
    }
    return values.toArray(new ExtensionValue[0]);
  }
}
