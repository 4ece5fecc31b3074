package welroren.secsignersigg;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * The Android key attestation extension (1.3.6.1.4.1.11129.2.1.17): the sequence of attestation
 * version, security level, keymaster version and level, attestation challenge, unique id, and the
 * software and TEE enforced authorization lists.
 */
public class KeyDescription {

  private static final int ALL_APPLICATIONS = 600;
  private static final int PURPOSE = 1;
  private static final int ORIGIN = 702;
  private static final int PURPOSE_SIGN = 2;
  private static final int ORIGIN_GENERATED = 0;

  private final ASN1Sequence sequence;

  /**
   * @param value the DER encoding of the extension's value
   * @throws IOException if it is no key description
   */
  public KeyDescription(byte[] value) throws IOException {
    try {
      sequence = ASN1Sequence.getInstance(value);
    } catch (IllegalArgumentException e) {
      throw new IOException("No key description: " + e.getMessage(), e);
    }
  }

  public byte[] getAttestationChallenge() {
    return ASN1OctetString.getInstance(sequence.getObjectAt(4)).getOctets();
  }

  /** Whether the software or the TEE enforced list holds the allApplications tag (600). */
  public boolean hasAllApplicationsTag() {
    for (int list = 6; list <= 7; list++) {
      for (ASN1Encodable entry : ASN1Sequence.getInstance(sequence.getObjectAt(list))) {
        if (((ASN1TaggedObject) entry).getTagNo() == ALL_APPLICATIONS) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Whether the software and TEE enforced lists together say that the key was generated in the
   * key store (origin 702) and may sign (purpose 1).
   */
  public boolean isGeneratedSigningKey() {
    Boolean generated = null;
    boolean signing = false;
    for (int list = 6; list <= 7; list++) {
      for (ASN1Encodable entry : ASN1Sequence.getInstance(sequence.getObjectAt(list))) {
        ASN1TaggedObject tagged = (ASN1TaggedObject) entry;
        if (tagged.getTagNo() == ORIGIN) {
          generated = (generated == null || generated)
              && ASN1Integer.getInstance(tagged.getExplicitBaseObject()).intValueExact() == ORIGIN_GENERATED;
        } else if (tagged.getTagNo() == PURPOSE) {
          for (ASN1Encodable purpose : ASN1Set.getInstance(tagged.getExplicitBaseObject())) {
            signing |= ASN1Integer.getInstance(purpose).intValueExact() == PURPOSE_SIGN;
          }
        }
      }
    }
    return generated != null && generated && signing;
  }
}
