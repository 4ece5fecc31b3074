package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * An X.500 name (a certificate's subject or a directory name): its attributes by name, and the
 * whole name as text ("CN=...,O=...", values of one RDN joined by "+").
 */
public class DistinguishedName {

  private final X500Name name;

  public DistinguishedName(X500Name name) {
    this.name = name;
  }

  public String getOrganizationalUnit() {
    return attribute(BCStyle.OU);
  }

  public String getOrganization() {
    return attribute(BCStyle.O);
  }

  public String getCountry() {
    return attribute(BCStyle.C);
  }

  public String getCommonName() {
    return attribute(BCStyle.CN);
  }

  /** The name as text; null for an empty name. */
  public String getValue() {
    return name.getRDNs().length == 0 ? null : name.toString();
  }

  private String attribute(ASN1ObjectIdentifier type) {
    RDN[] rdns = name.getRDNs(type);
    if (rdns.length == 0) {
      return null;
    }
    ASN1Encodable value = rdns[0].getFirst().getValue();
    return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
  }

  @Override
  public String toString() {
    return name.toString();
  }
}
