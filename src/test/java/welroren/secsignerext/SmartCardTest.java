/*
 * Opens each card driver through CardSession over simulated readers and checks the driver's class,
 * signatures, PIN counters, certificates, PIN changes and unblocking. The open helper inserts a
 * simulated card into a basic or comfort reader, connects a session and returns the channel handed
 * to onCardInserted. Tests cast that channel to the driver they expect. Signatures are verified
 * with the JCA against the certificate the card returns, after a raw ECDSA r and s pair is
 * re-encoded as DER.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import welroren.cardsim.CardOsSimCard;
import welroren.cardsim.DTrustSimCard;
import welroren.cardsim.GematikSimCard;
import welroren.cardsim.NpaSimCard;
import welroren.cardsim.SimulatedCard;
import welroren.cardsim.SimulatedCardProvider;
import welroren.cardsim.SimulatedReaders;

/**
 * The card drivers through CardSession over the simulated readers and cards.
 */
class SmartCardTest {

  static final byte[] MESSAGE = "the document".getBytes(StandardCharsets.UTF_8);
  /**
   * Computed once in the BeforeAll setup and shared read-only by every test.
   */
  static byte[] hash;
  static byte[] digestInfo;

  @BeforeAll
  static void provider() throws Exception {
    System.setProperty(CardReaderFactory.PROVIDER_PROPERTY, SimulatedCardProvider.class.getName());
    hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
    // The fixed hex prefix is joined in front of the SHA-256 hash. This is what RSA drivers
    // receive as the encoded input; ECC and ID-card signatures get null instead.
    digestInfo = concat(Hex.decode("3031300d060960864801650304020105000420"), hash);
  }

  /**
   * Copies a into a longer array, then places b after it; for a 19-byte prefix and a 32-byte hash
   * the result is 51 bytes.
   */
  static byte[] concat(byte[] a, byte[] b) {
    byte[] all = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  /** Inserts the card into a reader and returns the driver the session opens for it (null: none). */
  static CardChannel open(SimulatedCard card, boolean comfort, String can) throws Exception {
    // Reader names repeat across calls, and each call inserts the new card into the reader of that
    // name. The comfort flag both picks the name and is passed to the simulated reader.
    String reader = comfort ? "Comfort reader" : "Basic reader";
    SimulatedReaders.reader(reader, comfort).insert(card);
    // A one-element array lets the anonymous listener store the channel. It is read right after
    // connect(true), so a card counts as having a driver only if onCardInserted ran by then;
    // otherwise null is returned.
    CardChannel[] opened = new CardChannel[1];
    CardSession session = new CardSession(new CardReaderFactory(), reader, false, new CardEventListener() {
      @Override
      public void onCardInserted(CardChannel inserted, PinListener pinListener, Connection con) {
        opened[0] = inserted;
      }

      @Override
      public void onCardRemoved() {
      }
    }, null, new ReaderOptions(can), null, null, true, new StorageOptions(), null);
    session.connect(true);
    return opened[0];
  }

  static byte[] number(int b4, int b5) {
    // Only bytes 4 and 5 vary; the D-Trust tests pass different pairs to reach different drivers.
    return new byte[] {0x02, 0x76, 0x00, 0x01, (byte) b4, (byte) b5, 0x01, 0x02, 0x03, 0x04};
  }

  static DTrustSimCard dtrust(String label, int b4, int b5, String pin) {
    // The label decides the version and key type: "D-TRUST Card 5.1 M100 ECC 2cc" gives v5 true
    // and ECC true, while "D-TRUST Card 4.4 Std. RSA 2cc" gives v5 false and ECC false. "12345" is
    // the value changeQesPin later accepts as the old PIN.
    boolean v5 = label.contains(" 5.");
    return new DTrustSimCard(label, number(b4, b5), v5, label.contains("ECC"), pin, "12345");
  }

  static X509Certificate certificate(byte[] encoded) throws Exception {
    return new CertificateHolder(encoded).getX509Certificate();
  }

  /** Verifies a signature over MESSAGE: RSA PKCS#1, or ECDSA with r and s plain. */
  static void assertSignature(X509Certificate certificate, byte[] signature) throws Exception {
    boolean rsa = "RSA".equals(certificate.getPublicKey().getAlgorithm());
    Signature verifier = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
    verifier.initVerify(certificate);
    verifier.update(MESSAGE);
    // Splits a 64-byte raw signature into two 32-byte halves, r then s, read as unsigned via
    // BigInteger(1, ...), and wraps them in a DER sequence as SHA256withECDSA expects.
    byte[] der = rsa ? signature : new DERSequence(new ASN1Integer[] {
        new ASN1Integer(new BigInteger(1, Arrays.copyOf(signature, 32))),
        new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)))}).getEncoded();
    assertTrue(verifier.verify(der), "signature of " + certificate.getSubjectX500Principal());
  }

  static byte[] pin(String digits) {
    return digits.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** The status word of a failed card operation. */
  static int status(Executable operation) {
    // Fails the test unless the operation throws CardStatusException, then returns its status
    // word, for example 0x63C2.
    return assertThrows(CardStatusException.class, operation).getStatusWord();
  }

  @Test
  void eachCardOpensAsItsDriver() throws Exception {
    assertInstanceOf(CardOsPin.class, open(new CardOsSimCard("1234"), false, null));
    // Version 4 cards open in the basic reader, while the version 5 labels below need the comfort
    // reader.
    assertEquals(DTrustV41Card.class, open(dtrust("D-TRUST Card 4.1 Std. RSA 2cc", 0x11, 0x6A, "123456"), false, null)
        .getClass());
    assertEquals(DTrustV41MultiCard.class, open(dtrust("D-TRUST Card 4.1 Multi ECC 2cc", 0x12, 0x05, "123456"), false,
        null).getClass());
    assertEquals(DTrustV4VariantCard.class, open(dtrust("D-TRUST Card 4.4 Std. RSA 2cc", 0x11, 0x8F, "123456"), false,
        null).getClass());
    assertEquals(DTrustV51Card.class, open(dtrust("D-TRUST Card 5.4 Std. RSA 2cc", 0, 0, "123456"), true, null)
        .getClass());
    assertEquals(DTrustV51MultiCard.class, open(dtrust("D-TRUST Card 5.1 Multi ECC 2cc", 0, 0, "123456"), true, null)
        .getClass());
    assertEquals(DTrustV51M100Card.class, open(dtrust("D-TRUST Card 5.1 M100 ECC 2cc", 0, 0, "123456"), true, null)
        .getClass());
    assertEquals(GematikCard.class, open(new GematikSimCard("111111", "222222", false, "12345678", 1), false, null)
        .getClass());
    assertEquals(GematikMultiSignatureCard.class, open(new GematikSimCard("111111", "222222", false, "12345678", 50),
        false, null).getClass());
    NpaSimCard idCard = new NpaSimCard("123456", "654321", "1234567890", "112233");
    // The ID card opens only in the comfort reader with the CAN "123456".
    assertEquals(NpaCard.class, open(idCard, true, "123456").getClass());

    // a D-Trust card of an unknown type, an ID card with a wrong CAN or in a reader without PACE: no driver
    assertNull(open(dtrust("D-TRUST Card 3.0", 0x10, 0x00, "123456"), false, null));
    assertNull(open(idCard, true, "000000"));
  }

  @Test
  void eachDriverSignsTheDigestAfterThePin() throws Exception {
    CardOsPin cardOs = (CardOsPin) open(new CardOsSimCard("1234"), false, null);
    cardOs.authenticate(pin("1234"), pin("135790"), pin("24680135"));
    assertSignature(certificate(cardOs.readBytes()), cardOs.signData(hash, digestInfo, new Sha256Digest(), false,
        pin("135790")));

    for (String label : new String[] {"D-TRUST Card 4.1 Std. RSA 2cc", "D-TRUST Card 4.1 Multi ECC 2cc",
        "D-TRUST Card 5.1 Std. RSA 2cc", "D-TRUST Card 5.4 Multi ECC 2cc", "D-TRUST Card 5.1 M100 ECC 2cc"}) {
      // Multi labels get byte 5 as 0x70 and the others 0x60. Version 5 labels go to the comfort
      // reader, and ECC labels sign without the encoded prefix.
      DTrustSimCard simCard = dtrust(label, 0x11, label.contains("Multi") ? 0x70 : 0x60, "123456");
      SignatureCard card = (SignatureCard) open(simCard, label.contains(" 5."), null);
      byte[] encoded = label.contains("ECC") ? null : digestInfo;
      assertSignature(certificate(card.readSignatureCertificate()), card.signData(hash, encoded, new Sha256Digest(),
          false, pin("123456")));
    }

    GematikCard hba = (GematikCard) open(new GematikSimCard("111111", "222222", false, "12345678", 1), false, null);
    assertSignature(certificate(hba.readSignatureCertificate()), hba.signData(hash, digestInfo, new Sha256Digest(), false,
        pin("222222")));

    NpaSimCard idCard = new NpaSimCard("123456", "654321", "1234567890", "112233");
    NpaCard npa = (NpaCard) open(idCard, true, "123456");
    // The certificate comes from the simulated card itself rather than being read through the
    // driver.
    assertSignature(idCard.getSignatureCertificate(), npa.signData(hash, null, new Sha256Digest(), false,
        pin("112233")));
  }

  @Test
  void wrongPinCountsDownAndBlocks() throws Exception {
    // the common VERIFY of a PIN object, its retry counter read from the card
    CardOsPin cardOs = (CardOsPin) open(new CardOsSimCard("1234"), false, null);
    cardOs.authenticate(pin("1234"), pin("135790"), pin("24680135"));
    // The counter goes 0x63C2, then 0x63C1, then 0x6983 on the third wrong PIN. From then on even
    // the right PIN gets 0x6983, while the unblock tries stay at 3.
    assertEquals(0x63C2, status(() -> cardOs.verifyPin(pin("999999"))));
    assertEquals(2, cardOs.getRemainingRetries());
    assertEquals(0x63C1, status(() -> cardOs.verifyPin(pin("999999"))));
    assertEquals(0x6983, status(() -> cardOs.verifyPin(pin("999999"))));
    assertTrue(cardOs.isAuthBlocked());
    assertEquals(0x6983, status(() -> cardOs.verifyPin(pin("135790"))));
    assertEquals(3, cardOs.getRemainingUnblockTries());

    // D-Trust 4: the QES PIN's VERIFY before a signature
    SignatureCard v4 = (SignatureCard) open(dtrust("D-TRUST Card 4.1 Std. RSA 2cc", 0x11, 0x60, "123456"), false, null);
    assertEquals(0x63C2, status(() -> v4.signData(hash, digestInfo, new Sha256Digest(), false, pin("999999"))));

    // D-Trust 5: PACE with the PIN; the cached PIN is dropped after a failure
    SignatureCard v5 = (SignatureCard) open(dtrust("D-TRUST Card 5.1 Std. RSA 2cc", 0x11, 0x60, "123456"), true, null);
    // The driver reports status words inside WorkflowException messages, in lowercase hex. After
    // the block, the fourth try and the right PIN both still report 6983.
    for (String sw : new String[] {"63c2", "63c1", "6983", "6983"}) {
      WorkflowException e = assertThrows(WorkflowException.class,
          () -> v5.signData(hash, digestInfo, new Sha256Digest(), false, pin("999999")));
      assertTrue(e.getMessage().contains(sw), e.getMessage());
    }
    assertTrue(assertThrows(WorkflowException.class, () -> v5.verifyPin(pin("123456"))).getMessage().contains("6983"));

    // gematik: the signature PIN, its counters from the status query and from the key file
    GematikCard hba = (GematikCard) open(new GematikSimCard("111111", "222222", false, "12345678", 1), false, null);
    // Error code 603 carries the retries left: 2, then 1, then null once the counter is exhausted.
    // The encryption PIN keeps its 3 tries throughout.
    WorkflowException wrong = assertThrows(WorkflowException.class, () -> hba.checkSignatureInput(pin("999999")));
    assertEquals(603, wrong.getErrorCode());
    assertEquals(2, wrong.getRetryCount());
    assertEquals(2, hba.getSignaturePinRetryCount());
    assertEquals(2, hba.readSignaturePinRetries());
    assertEquals(3, hba.getEncryptionPinRetryCount());
    assertEquals(1, assertThrows(WorkflowException.class, () -> hba.checkSignatureInput(pin("999999"))).getRetryCount());
    assertNull(assertThrows(WorkflowException.class, () -> hba.checkSignatureInput(pin("999999"))).getRetryCount());
    assertEquals(0, hba.readSignaturePinRetries());
    assertThrows(WorkflowException.class, () -> hba.checkSignatureInput(pin("222222")));
  }

  @Test
  void certificatesOfGematikAndDTrustCards() throws Exception {
    GematikCard hba = (GematikCard) open(new GematikSimCard("111111", "222222", false, "12345678", 1), false, null);
    assertTrue(certificate(hba.readSignatureCertificate()).getSubjectX500Principal().getName().contains("HBA QES"));
    assertTrue(certificate(hba.readAuthCertificate()).getSubjectX500Principal().getName().contains("HBA AUT"));
    // For both card families, readBytes returns the ENC certificate.
    assertTrue(certificate(hba.readBytes()).getSubjectX500Principal().getName().contains("HBA ENC"));
    assertNull(hba.readAttributeCertificates());

    DTrustSimCard simCard = dtrust("D-TRUST Card 4.1 Std. RSA 2cc", 0x11, 0x60, "123456");
    SignatureCard card = (SignatureCard) open(simCard, false, null);
    assertArrayEquals(simCard.getSignatureCertificate().getEncoded(), card.readSignatureCertificate());
    assertTrue(certificate(card.readAuthCertificate()).getSubjectX500Principal().getName().contains("AUT"));
    assertTrue(certificate(card.readBytes()).getSubjectX500Principal().getName().contains("ENC"));
  }

  @Test
  void pinChangesAndFirstPinsFromTransportPins() throws Exception {
    // The card starts with the transport PIN "12345". After the three writes, "333333" signs and
    // "444444" verifies.
    GematikCard hba = (GematikCard) open(new GematikSimCard("111111", "12345", true, "12345678", 1), false, null);
    hba.initEncryption(pin("12345"), pin("222222"));
    hba.writeSignatureCertificate(pin("222222"), pin("333333"));
    hba.writePin(pin("111111"), pin("444444"));
    hba.verifyPin(pin("444444"));
    assertSignature(certificate(hba.readSignatureCertificate()), hba.signData(hash, digestInfo, new Sha256Digest(), false,
        pin("333333")));

    // A null PIN leaves this card in its transport state. A wrong transport PIN is refused,
    // "12345" sets "123456", and writePin then replaces that with "654321" for signing.
    SignatureCard v5 = (SignatureCard) open(dtrust("D-TRUST Card 5.1 Std. RSA 2cc", 0x11, 0x60, null), true, null);
    assertThrows(WorkflowException.class, () -> v5.changeQesPin(pin("54321"), pin("123456")));
    v5.changeQesPin(pin("12345"), pin("123456"));
    v5.writePin(pin("123456"), pin("654321"));
    assertSignature(certificate(v5.readSignatureCertificate()), v5.signData(hash, digestInfo, new Sha256Digest(), false,
        pin("654321")));
  }

  @Test
  void blockedPinsAreUnblockedWithThePuk() throws Exception {
    CardOsPin cardOs = (CardOsPin) open(new CardOsSimCard("1234"), false, null);
    cardOs.authenticate(pin("1234"), pin("135790"), pin("24680135"));
    // Three wrong PINs block it; storeKey with the value the unblock path takes resets the counter
    // to 3 and sets "112233".
    for (int i = 0; i < 3; i++) {
      assertThrows(CardStatusException.class, () -> cardOs.verifyPin(pin("999999")));
    }
    cardOs.storeKey(pin("24680135"), pin("112233"));
    assertEquals(3, cardOs.getRemainingRetries());
    cardOs.verifyPin(pin("112233"));

    GematikCard hba = (GematikCard) open(new GematikSimCard("111111", "222222", false, "12345678", 1), false, null);
    // Both the PIN checked by verifyPin and the signature PIN are exhausted, so readRetryCounter
    // reads 0.
    for (int i = 0; i < 3; i++) {
      assertThrows(WorkflowException.class, () -> hba.verifyPin(pin("999999")));
      assertThrows(WorkflowException.class, () -> hba.checkSignatureInput(pin("999999")));
    }
    assertEquals(0, hba.readRetryCounter());
    // A wrong PUK reports 9 retries left. The right PUK sets "555555" for verifyPin, and
    // unblockPinWithPuk with a null new PIN leaves "222222" working for signatures.
    WorkflowException wrongPuk = assertThrows(WorkflowException.class, () -> hba.changePin(pin("87654321"), pin("555555")));
    assertEquals(9, wrongPuk.getRetryCount());
    hba.changePin(pin("12345678"), pin("555555"));
    hba.verifyPin(pin("555555"));
    hba.unblockPinWithPuk(pin("12345678"), null);
    hba.checkSignatureInput(pin("222222"));

    NpaCard npa = (NpaCard) open(new NpaSimCard("123456", "654321", "1234567890", "112233"), true, "123456");
    // Each wrong PIN through PACE counts down. The value "1234567890" given to the simulated card
    // then lets changePin set "246802", which PACE accepts.
    for (String sw : new String[] {"63c2", "63c1", "6983"}) {
      WorkflowException e = assertThrows(WorkflowException.class,
          () -> npa.performPace(new PaceOptions(), new PinString("000000"), null));
      assertTrue(e.getMessage().contains(sw), e.getMessage());
    }
    npa.changePin(pin("1234567890"), pin("246802"));
    npa.performPace(new PaceOptions(), new PinString("246802"), null);
  }

  @Test
  void gematikAuthenticatesAndDecrypts() throws Exception {
    GematikCard hba = (GematikCard) open(new GematikSimCard("111111", "222222", false, "12345678", 1), false, null);
    // Before any PIN is verified, the card refuses with 0x6982.
    assertEquals(0x6982, status(() -> hba.decipherData(hash)));
    hba.verifyPin(pin("111111"));
    // After verifying "111111", the card's output over the hash verifies as a signature under the
    // AUT certificate.
    assertSignature(certificate(hba.readAuthCertificate()), hba.decipherData(hash));

    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    // Encrypting with the ENC certificate's public key and decrypting on the card must return the
    // original message.
    rsa.init(Cipher.ENCRYPT_MODE, certificate(hba.readBytes()).getPublicKey());
    assertArrayEquals(MESSAGE, hba.decryptData(rsa.doFinal(MESSAGE)));
  }

  @Test
  void m100CountsSignaturesPerPinEntry() throws Exception {
    DTrustV51M100Card card = (DTrustV51M100Card) open(dtrust("D-TRUST Card 5.1 M100 ECC 2cc", 0, 0, "123456"), true,
        null);
    // The M100 card allows no signRaw until a PIN is entered. signData with the PIN uses one of
    // 100 signatures, leaving 99, and 99 signRaw calls bring the count to 0.
    assertEquals(0, card.getSignatureLimit());
    assertThrows(WorkflowException.class, () -> card.signRaw(hash, hash, new Sha256Digest(), false, false, null));
    card.signData(hash, null, new Sha256Digest(), false, pin("123456"));
    assertEquals(99, card.getSignatureLimit());
    for (int i = 0; i < 99; i++) {
      card.signRaw(hash, hash, new Sha256Digest(), false, false, null);
    }
    assertEquals(0, card.getSignatureLimit());
    // The 101st signature fails with the message built from 12000014 and "100".
    assertEquals(Messages.get(12000014, "100"), assertThrows(WorkflowException.class,
        () -> card.signRaw(hash, hash, new Sha256Digest(), false, false, null)).getMessage());
    // Entering the PIN through the supplier restores the full 100, while resetUsageCount drops the
    // limit back to 0.
    card.resetUsageFor(() -> "123456");
    assertEquals(100, card.getSignatureLimit());
    card.resetUsageCount();
    assertEquals(0, card.getSignatureLimit());
  }

  @Test
  void statusWordGivesDescriptionAndMessage() {
    // The two status bytes combine high then low into 0x63C2.
    CardStatusException e = new CardStatusException((byte) 0x63, (byte) 0xC2, "VERIFY");
    assertEquals(0x63C2, e.getStatusWord());
    assertEquals("Verification failed, retries left = 2", e.getDescription());
    // The message is the lowercase hex status word, the command, then "Card status:" and the
    // description. Status words the driver does not know are described by their hex value.
    assertEquals("63c2 VERIFY Card status: Verification failed, retries left = 2", e.getMessage());
    assertEquals("Security status not satisfied", new CardStatusException(0x6982, "PSO").getDescription());
    assertEquals("Unknown status word: 6123", new CardStatusException(0x6123, "x").getDescription());
  }
}
