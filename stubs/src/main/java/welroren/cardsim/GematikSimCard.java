package welroren.cardsim;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stand-in for a gematik health professional card of generation 2 (see SimulatedCardProvider): the
 * root (its AID that of the HBA) with EF.GDO, EF.Version2 and the key file 0036 (record 1: the
 * tries left of the card PIN); the card PIN PIN.CH (01) with its PUK; the QES application with
 * PIN.QES (81, which may still hold its transport PIN) and its PUK, the signature key, its
 * certificate (SFI 6), EF.SSEC (SFI 5, signatures per PIN entry) and its key file; the ESIGN
 * application with the authentication key (certificate SFI 6) and the encryption key (certificate
 * SFI 5), used with PIN.CH. PINs come as format-2 blocks; the status query (CLA 80) answers 63 Cx,
 * 90 00 when verified, 62 C1 for a transport PIN. Signatures take the hash value: the card builds the
 * DigestInfo and pads it (PKCS#1 v1.5); decryption is RSA PKCS#1 v1.5.
 */
public class GematikSimCard extends SimulatedCard {

  private static final byte[] ATR = {0x3B, (byte) 0xD3, (byte) 0x97, (byte) 0xFF, (byte) 0x81, (byte) 0xB1,
      (byte) 0xFE, 0x45, 0x1F, 0x07, (byte) 0x80, (byte) 0x81, 0x05, 0x2E};
  private static final byte[] AID_HBA = {(byte) 0xD2, 0x76, 0x00, 0x01, 0x46, 0x01};

  private final Df qes;
  private final Key qesKey;
  private final Key autKey;
  private final Key encKey;

  /**
   * @param cardPin PIN.CH
   * @param signPin PIN.QES; with transport true its transport PIN
   * @param puk the PUK of both PINs
   * @param signaturesPerPin EF.SSEC's count of signatures per entry of PIN.QES
   */
  public GematikSimCard(String cardPin, String signPin, boolean transport, String puk, int signaturesPerPin) {
    super(AID_HBA);
    Pin ch = addPin(0x01, cardPin, 3);
    ch.format2 = true;
    ch.puk = pukOf(puk);
    Pin qesPin = addPin(0x81, signPin, 3);
    qesPin.format2 = true;
    qesPin.transport = transport;
    qesPin.puk = pukOf(puk);
    qesPin.usesPerVerification = signaturesPerPin;
    addEf(mf, 0x2F02, 2, () -> gdo(new byte[] {(byte) 0x80, 0x27, 0x60, 0x01, 0x01, 0x23, 0x45, 0x67, (byte) 0x89,
        0x01}));
    addEf(mf, 0x2F11, 0, () -> tlv(0xEF, concat(tlv(0xC0, new byte[] {0x02, 0x00, 0x00}),
        tlv(0xC1, new byte[] {0x04, 0x04}), tlv(0xC2, "SIMULATED".getBytes(StandardCharsets.US_ASCII)))));
    addRecordEf(mf, 0x0036, List.of(() -> new byte[] {0x00, (byte) ch.retries, 0x00, 0x00}));
    qes = addDf(mf, 0x0100, new byte[] {(byte) 0xD2, 0x76, 0x00, 0x00, 0x66, 0x01});
    Df esign = addDf(mf, 0x0200, new byte[] {(byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E});
    qesKey = rsaKey("HBA QES", qesPin);
    autKey = rsaKey("HBA AUT", ch);
    encKey = rsaKey("HBA ENC", ch);
    addEf(qes, 0xC006, 6, () -> encoded(qesKey));
    addEf(qes, 0xC005, 5, () -> tlv(0x7B, tlv(0xA4, concat(tlv(0x83, new byte[] {(byte) 0x81}),
        tlv(0xC0, new byte[] {(byte) signaturesPerPin})))));
    addRecordEf(qes, 0x0036, List.of(() -> new byte[] {0x00, (byte) qesPin.retries, 0x00, 0x00}));
    addEf(esign, 0xC106, 6, () -> encoded(autKey));
    addEf(esign, 0xC105, 5, () -> encoded(encKey));
  }

  private Pin pukOf(String value) {
    Pin puk = new Pin(0, value, 10);
    puk.format2 = true;
    return puk;
  }

  private static byte[] concat(byte[]... parts) {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }

  public X509Certificate getSignatureCertificate() {
    return qesKey.certificate;
  }

  @Override
  public byte[] getAtr() {
    return ATR.clone();
  }

  @Override
  protected byte[] sign(Key key, byte[] hash) throws StatusException, GeneralSecurityException {
    return super.sign(key, digestInfo(hash));
  }

  @Override
  protected Key keyFor(int template) throws StatusException {
    byte[] algorithm = seData.get(0x84);
    if (0xB6 != seTemplate && 0xA4 != seTemplate && 0xB8 != seTemplate || null == algorithm) {
      throw new StatusException(0x6A88);
    }
    if (0xB8 == template) {
      if (0xB8 != seTemplate) {
        throw new StatusException(0x6985);
      }
      return encKey;
    }
    if (currentDf == qes) {
      return qesKey;
    }
    if (0xA4 == seTemplate || 0x86 == (algorithm[0] & 0xFF)) {
      return autKey;
    }
    throw new StatusException(0x6A88);
  }
}
