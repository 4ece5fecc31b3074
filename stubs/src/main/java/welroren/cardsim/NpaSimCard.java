package welroren.cardsim;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

/**
 * Stand-in for the German ID card (see SimulatedCardProvider): EF.CardAccess offering PACE with
 * generic mapping on brainpoolP256r1; the PACE passwords CAN (2), PIN (3, three tries) and PUK (4,
 * ten tries, unblocks the PIN); the eSign application with the signature PIN (02) and the
 * signature key (EC, reference 04). It speaks only after PACE. After PACE with the PUK the PIN may
 * be set anew (RESET RETRY COUNTER P1 02), after any PACE the signature PIN (CHANGE REFERENCE DATA
 * P1 01).
 */
public class NpaSimCard extends SimulatedCard {

  private static final byte[] ATR = {0x3B, (byte) 0x8A, (byte) 0x80, 0x01, (byte) 0x80, 0x31, (byte) 0xF8, 0x73,
      (byte) 0xF7, 0x41, (byte) 0xE0, (byte) 0x82, (byte) 0x90, 0x00, 0x75};

  private final Key signatureKey;

  public NpaSimCard(String can, String pin, String puk, String signaturePin) {
    super(null);
    addPin(0x102, can, Integer.MAX_VALUE).paceId = 2;
    Pin eidPin = addPin(0x03, pin, 3);
    eidPin.paceId = 3;
    Pin eidPuk = addPin(0x104, puk, 10);
    eidPuk.paceId = 4;
    eidPin.puk = eidPuk;
    addEf(mf, 0x011C, 0x1C, this::cardAccess);
    Df esign = addDf(mf, 0x0200, new byte[] {(byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E});
    signatureKey = ecKey("ID card eSign", addPin(0x02, signaturePin, 3));
    addEf(esign, 0xC000, 0, () -> encoded(signatureKey));
  }

  public X509Certificate getSignatureCertificate() {
    return signatureKey.certificate;
  }

  @Override
  public byte[] getAtr() {
    return ATR.clone();
  }

  @Override
  protected byte[] cardAccess() {
    try {
      ASN1EncodableVector paceInfo = new ASN1EncodableVector();
      paceInfo.add(new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.4.2.2"));
      paceInfo.add(new ASN1Integer(2));
      paceInfo.add(new ASN1Integer(13));
      return new DERSet(new DERSequence(paceInfo)).getEncoded();
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected void checkChannel() throws StatusException {
    if (0 == paceId) {
      throw new StatusException(0x6982);
    }
  }

  @Override
  protected boolean mayReplace(Pin pin) {
    return 0x03 == pin.reference ? 4 == paceId : 0x02 == pin.reference;
  }

  @Override
  protected Key keyFor(int template) throws StatusException {
    byte[] reference = seData.get(0x84);
    if (0xB6 != template || null == reference || 0x04 != reference[0]) {
      throw new StatusException(0x6A88);
    }
    return signatureKey;
  }
}
