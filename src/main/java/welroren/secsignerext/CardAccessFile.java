package welroren.secsignerext;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/**
 * EF.CardAccess of a card (its SecurityInfos): the domain parameters of its PACE with generic
 * mapping, ECDH and AES-128.
 */
public class CardAccessFile {

  private static final String PACE_ECDH_GM_AES_128 = "0.4.0.127.0.7.2.2.4.2.2";

  private final int parameterId;
  private final EcParameters keyAgreementParameters;

  /** Reads the file; without a PACEInfo of that protocol and its domain parameters it throws. */
  public CardAccessFile(byte[] content) throws ParseException {
    int id = -1;
    try {
      for (ASN1Encodable info : ASN1Set.getInstance(content)) {
        ASN1Sequence sequence = ASN1Sequence.getInstance(info);
        if (PACE_ECDH_GM_AES_128.equals(ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(0)).getId())
            && sequence.size() > 2) {
          id = ASN1Integer.getInstance(sequence.getObjectAt(2)).intValueExact();
        }
      }
    } catch (IllegalArgumentException | ArithmeticException | IllegalStateException e) {
      throw new ParseException("EF.CardAccess is no SecurityInfos: " + e.getMessage(), 0);
    }
    if (id < 0) {
      throw new ParseException("EF.CardAccess offers no PACE with generic mapping and ECDH", 0);
    }
    parameterId = id;
    keyAgreementParameters = new EcParameters(id);
  }

  /** The parameters of the mapping (with the curve's own generator). */
  public EcParameters getMapParameters() {
    return new EcParameters(parameterId);
  }

  /** The parameters of the key agreement, whose generator the mapping sets. */
  public EcParameters getKeyAgreementParameters() {
    return keyAgreementParameters;
  }
}
