/*
 * Builds and reads the signature-policy-identifier signed attribute. The constructor encodes the
 * policy's object identifier, a SHA-256 hash entry whose value is empty, and a single SPuri
 * qualifier holding the URI. getPolicy reverses this and returns the identifier and URI as a
 * two-element array.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * The signed attribute signature-policy-identifier: the policy's object identifier and its URI
 * (qualifier SPuri); the policy's hash is not known here and left empty.
 */
public class SignaturePolicyAttribute extends Attribute {

  public SignaturePolicyAttribute(String policyId, String policyUri) {
    // A policyId that is not a well-formed dotted object identifier makes ASN1ObjectIdentifier
    // throw an IllegalArgumentException.
    super(CryptoParams.of(CryptoParams.SIGNATURE_POLICY), valueSet(new SignaturePolicyIdentifier(new SignaturePolicyId(
        new ASN1ObjectIdentifier(policyId),
        new OtherHashAlgAndValue(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
            new DEROctetString(new byte[0])),
        new SigPolicyQualifiers(new SigPolicyQualifierInfo[] {
            new SigPolicyQualifierInfo(PKCSObjectIdentifiers.id_spq_ets_uri, new DERIA5String(policyUri))})))));
  }

  /** The policy's object identifier and URI (null: none) in the value of the attribute. */
  static String[] getPolicy(org.bouncycastle.asn1.ASN1Encodable value) {
    // An implied policy carries no SignaturePolicyId, so the method returns null for both
    // elements.
    SignaturePolicyId id = SignaturePolicyIdentifier.getInstance(value).getSignaturePolicyId();
    if (id == null) {
      return new String[] {null, null};
    }
    String uri = null;
    SigPolicyQualifiers qualifiers = id.getSigPolicyQualifiers();
    // Qualifiers may be absent. When more than one SPuri qualifier is present, the last one wins.
    for (int i = 0; qualifiers != null && i < qualifiers.size(); i++) {
      if (PKCSObjectIdentifiers.id_spq_ets_uri.equals(qualifiers.getInfoAt(i).getSigPolicyQualifierId())) {
        uri = DERIA5String.getInstance(qualifiers.getInfoAt(i).getSigQualifier()).getString();
      }
    }
    // getId returns the identifier in dotted-decimal form.
    return new String[] {id.getSigPolicyId().getId(), uri};
  }
}
