package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An ASN.1 object identifier, with the identifiers that the verifiers look up.
 */
public class ObjectIdentifier extends ASN1ObjectIdentifier {

  public static final String BASIC_CONSTRAINTS = "2.5.29.19";
  public static final String SUBJECT_ALT_NAME = "2.5.29.17";
  public static final String EXT_KEY_USAGE = "2.5.29.37";
  public static final String ED_DSA_ALGORITHM = "1.3.101.112";

  public ObjectIdentifier(String identifier) {
    super(identifier);
  }

  /** The identifier of the dotted text, e.g. "2.5.29.19". */
  public static ObjectIdentifier of(String identifier) {
    return new ObjectIdentifier(identifier);
  }
}
