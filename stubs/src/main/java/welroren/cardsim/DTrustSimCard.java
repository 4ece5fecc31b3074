package welroren.cardsim;

import java.security.cert.X509Certificate;

/**
 * Stand-in for a D-Trust signature card of generation 4 or 5 (see SimulatedCardProvider): its
 * number in EF.GDO and its label in the token info; DF.QES with the QES PIN (81) and the signature
 * key (RSA, or EC for the Multi kinds) and its certificate (C000); for the standard kinds DF.eSign
 * with the AUT PIN (82), the authentication key (C100) and an encryption certificate (C200). The
 * keys are used in the security environment restored by number (MSE F3): 31 RSA PKCS#1, 21/22/39
 * ECDSA, in the application selected. A standard card allows one signature per PIN verification.
 * Generation 5 speaks only after PACE (the reader's): with the QES PIN (password 3) or with the
 * transport PINs (91 for PIN.QES, 92 for PIN.AUT), after which the PIN they guard may be set.
 */
public class DTrustSimCard extends SimulatedCard {

  private static final byte[] ATR_4 = {0x3B, (byte) 0xD2, 0x18, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x58,
      (byte) 0xC9, 0x02, 0x17};
  private static final byte[] ATR_5 = {0x3B, (byte) 0xD2, 0x18, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x58,
      (byte) 0xC9, 0x03, 0x16};

  private final boolean generation5;
  private final Key qesKey;
  private final Key autKey;
  private final Df qes;

  /**
   * @param label the token info's label, e.g. "D-TRUST Card 5.1 Multi ECC 2ca"
   * @param cardNumber EF.GDO's card number (bytes 4 and 5 tell the generation 4 kinds)
   * @param generation5 speaks after PACE
   * @param ecc the signature key is an EC key (the Multi kinds)
   * @param pin the QES PIN (and AUT PIN); null: both still hold their transport PINs
   * @param transportPin the transport PIN of generation 5
   */
  public DTrustSimCard(String label, byte[] cardNumber, boolean generation5, boolean ecc, String pin,
      String transportPin) {
    super(null);
    this.generation5 = generation5;
    addEf(mf, 0x2F02, 2, () -> gdo(cardNumber));
    addEf(mf, 0x5032, 0, () -> CardOsSimCard.tokenInfo(label));
    qes = addDf(mf, 0x0100, new byte[] {(byte) 0xD2, 0x76, 0x00, 0x00, 0x66, 0x01});
    Df esign = addDf(mf, 0x0200, new byte[] {(byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E});
    Pin qesPin = addPin(0x81, null == pin ? "" : pin, 3);
    qesPin.transport = null == pin;
    qesPin.usesPerVerification = ecc ? 0 : 1;
    qesKey = ecc ? ecKey(label + " QES", qesPin) : rsaKey(label + " QES", qesPin);
    addEf(qes, 0xC000, 0, () -> encoded(qesKey));
    if (generation5) {
      qesPin.paceId = 3;
      addPin(0x91, transportPin, 3).paceId = 0x91;
      addPin(0x92, transportPin, 3).paceId = 0x92;
    }
    if (ecc) {
      autKey = null;
    } else {
      Pin autPin = addPin(0x82, null == pin ? "" : pin, 3);
      autPin.transport = null == pin;
      autKey = rsaKey(label + " AUT", autPin);
      Key encKey = rsaKey(label + " ENC", autPin);
      addEf(esign, 0xC100, 0, () -> encoded(autKey));
      addEf(esign, 0xC200, 0, () -> encoded(encKey));
    }
  }

  public X509Certificate getSignatureCertificate() {
    return qesKey.certificate;
  }

  @Override
  public byte[] getAtr() {
    return (generation5 ? ATR_5 : ATR_4).clone();
  }

  @Override
  protected void checkChannel() throws StatusException {
    if (generation5 && 0 == paceId) {
      throw new StatusException(0x6982);
    }
  }

  @Override
  protected boolean mayReplace(Pin pin) {
    return pin.verified || pin.reference + 0x10 == paceId;
  }

  @Override
  protected Key keyFor(int template) throws StatusException {
    switch (seTemplate) {
    case 0x31: case 0x21: case 0x22: case 0x39:
      Key key = currentDf == qes ? qesKey : autKey;
      if (null == key) {
        throw new StatusException(0x6A88);
      }
      return key;
    default:
      // the PSS environments are not simulated
      throw new StatusException(0x6A81);
    }
  }
}
