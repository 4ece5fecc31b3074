package welroren.cardsim;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for a CardOS 5.0 card of the "eA light" kind (see SimulatedCardProvider): application DF
 * 5015 with the PIN (01) and the PUK (02), both first holding the card's initial key reference until
 * they are set and activated (proprietary 80 32), a status record of that (READ RECORD P2 A8) and
 * one RSA key (references 02, 82 and 03 of the templates A4, B6, B8) with its certificate in EF
 * C000.
 */
public class CardOsSimCard extends SimulatedCard {

  private static final byte[] ATR = {0x3B, (byte) 0xD2, 0x18, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x58, (byte) 0xC9,
      0x01, 0x14};

  private final Key key;
  private final Set<Integer> activated = new HashSet<>();

  /** @param initialKey the key reference the card's PIN and PUK start with */
  public CardOsSimCard(String initialKey) {
    this(initialKey, false);
  }

  /**
   * @param initialKey the key reference the card's PIN and PUK start with
   * @param pinSet the PIN already set to initialKey and activated, as after the card's first PIN
   */
  public CardOsSimCard(String initialKey, boolean pinSet) {
    super(null);
    addEf(mf, 0x2F02, 2, () -> gdo(new byte[] {0x05, 0x00, 0x12, 0x34, 0x56, 0x78}));
    addEf(mf, 0x5032, 0, () -> tokenInfo("eA light CardOS 5.0"));
    Df app = addDf(mf, 0x5015, null);
    Pin pin = addPin(0x01, initialKey, 3);
    Pin puk = addPin(0x02, initialKey, 3);
    pin.transport = !pinSet;
    puk.transport = true;
    if (pinSet) {
      activated.add(0x01);
    }
    pin.puk = puk;
    key = rsaKey("CardOS eA light", pin);
    addEf(app, 0xC000, 0, () -> encoded(key));
  }

  /** The certificate of the card's key. */
  public java.security.cert.X509Certificate getCertificate() {
    return key.certificate;
  }

  @Override
  public byte[] getAtr() {
    return ATR.clone();
  }

  /** The PKCS#15 token info with the label (tag 80). */
  static byte[] tokenInfo(String label) {
    java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
    tlv(content, 0x02, new byte[] {0x00});
    tlv(content, 0x04, new byte[] {0x01, 0x02, 0x03, 0x04});
    tlv(content, 0x80, label.getBytes(StandardCharsets.UTF_8));
    tlv(content, 0x03, new byte[] {0x00, 0x00});
    return tlv(0x30, content.toByteArray());
  }

  @Override
  protected byte[] dispatch(Command c) throws StatusException, GeneralSecurityException {
    if (0x80 == c.cla && 0x32 == c.ins) {
      // activates the PIN (01) or the PUK (02) once it is set
      int reference = c.data.length == 1 ? c.data[0] : -1;
      if (pin(reference).transport) {
        throw new StatusException(0x6985);
      }
      activated.add(reference);
      return new byte[0];
    }
    if (0xB2 == c.ins && 0xA8 == c.p2) {
      return new byte[] {(byte) (activated.contains(1) ? 0 : 1), (byte) (activated.contains(2) ? 0 : 1), 0, 0};
    }
    return super.dispatch(c);
  }

  @Override
  protected boolean mayReplace(Pin pin) {
    // a new PIN without the old one after the PUK was verified
    return pin.verified || (null != pin.puk && pin.puk.verified);
  }

  @Override
  protected Key keyFor(int template) throws StatusException {
    byte[] reference = seData.get(0x84);
    if (null == reference || !List.of(0x02, 0x82, 0x03).contains(reference[0] & 0xFF)) {
      throw new StatusException(0x6A88);
    }
    return key;
  }
}
