/*
 * Tests the desktop signer's sign units over simulated card readers. Before any test, the card
 * provider property is set to SimulatedCardProvider; each test then puts a simulated card into a
 * reader with its own name and gets a unit through SignerMain.open or by building a
 * SmartCardSignUnit directly. Signed output is checked with separate libraries: PDFBox and Bouncy
 * Castle for PDF and detached CMS signatures, the JDK XML signature API for XML, and java.security
 * for raw signatures and decryption. Tests that need the PIN dialog run only with a display, and a
 * second thread types the PIN while the signing call waits.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.Cipher;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welroren.cardsim.CardOsSimCard;
import welroren.cardsim.DTrustSimCard;
import welroren.cardsim.GematikSimCard;
import welroren.cardsim.SimulatedCardProvider;
import welroren.cardsim.SimulatedReaders;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * The signing unit of the desktop signer (SmartCardSignUnit) as SignerMain joins it, over the
 * simulated readers and cards.
 */
class SignUnitTest {

  /**
   * The PIN of the cards built by dtrust; the other simulated cards take PINs of their own.
   */
  static final String PIN = "123456";

  /**
   * A listener that does nothing, for sessions that need one but whose callbacks are not checked.
   */
  final SecSignerListener listener = new SecSignerListener() {
    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm(byte[] pin, byte[] newPin, byte[] puk) {
    }
  };

  @BeforeAll
  static void provider() {
    // Set before any unit is opened, so CardReaderFactory uses the simulated readers and cards.
    System.setProperty(CardReaderFactory.PROVIDER_PROPERTY, SimulatedCardProvider.class.getName());
  }

  /** A D-Trust card: standard RSA (one signature per PIN) or Multi ECC (any number). */
  static DTrustSimCard dtrust(boolean multi) {
    // The two variants differ in name, in one byte of the byte array and in the multi flag; both
    // take PIN.
    return new DTrustSimCard(multi ? "D-TRUST Card 4.1 Multi ECC 2cc" : "D-TRUST Card 4.1 Std. RSA 2cc",
        new byte[] {0x02, 0x76, 0x00, 0x01, 0x11, (byte) (multi ? 0x70 : 0x60), 1, 2, 3, 4}, false, multi, PIN, null);
  }

  static SignUnit unit(String reader) throws Exception {
    // Opens a session on the named reader without a listener and takes its first sign unit.
    return SignerMain.open(reader, null).getController().getSignUnits()[0];
  }

  static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** A detached CMS signature of the content, verified with the certificate it holds. */
  static void assertCms(byte[] cms, byte[] content) throws Exception {
    // The content is passed in separately because the signature is detached and does not hold it.
    CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(content), new ByteArrayInputStream(cms));
    SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
    // Only the first signer is checked, with the certificate in the CMS that matches its signer
    // ID.
    X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator()
        .next();
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
  }

  static void assertPdf(byte[] pdf) throws Exception {
    try (PDDocument document = Loader.loadPDF(pdf)) {
      PDSignature signature = document.getSignatureDictionaries().get(0);
      // getSignedContent gives the bytes covered by the signature's byte ranges, so the CMS is
      // checked against the whole PDF except the signature contents.
      assertCms(signature.getContents(pdf), signature.getSignedContent(pdf));
    }
  }

  static void assertXml(byte[] xml, PublicKey key) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    DOMValidateContext context = new DOMValidateContext(key,
        document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
    NodeList all = document.getElementsByTagName("*");
    // Each element with an Id attribute is registered as an ID, so that references by Id in the
    // signature resolve; the parse has no schema to declare those attributes as IDs.
    for (int i = 0; i < all.getLength(); i++) {
      if (((Element) all.item(i)).hasAttribute("Id")) {
        context.setIdAttributeNS((Element) all.item(i), null, "Id");
      }
    }
    assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
  }

  @Test
  void insertedCardIsReadAndReadyAfterThePinUntilRemoved() throws Exception {
    DTrustSimCard card = dtrust(false);
    SimulatedReaders.reader("Unit reader", false).insert(card);
    SecSignerSession session = SignerMain.open("Unit reader", listener);
    SignUnit unit = session.getController().getSignUnits()[0];
    // The signing certificate is read from the card when it is inserted, before any PIN is given.
    assertEquals(card.getSignatureCertificate(), unit.getSigningCertificate().getX509Certificate());
    assertFalse(unit.isReadyToSign());
    // A wrong PIN leaves the unit not ready, and only the right one makes it ready.
    session.onOk(bytes("999999"), null, null);
    assertFalse(unit.isReadyToSign());
    session.onOk(bytes(PIN), null, null);
    assertTrue(unit.isReadyToSign());

    SimulatedReaders.reader("Unit reader", false).remove();
    // Removal is noticed in the background, so the test waits until the unit holds no certificate.
    SignerTest.await(() -> !unit.hasAnyCertificate());
    assertFalse(unit.isReadyToSign());
    // Once the card is gone, asking for the signing certificate fails with error code 613.
    assertEquals(613, assertThrows(SignException.class, unit::getSigningCertificate).getErrorCode());
  }

  @Test
  void pdfXmlAndPlainFileAreSignedWithThePin() throws Exception {
    SimulatedReaders.reader("Sign reader", false).insert(dtrust(false));
    SignUnit unit = unit("Sign reader");
    byte[] pdf = PdfDocument.createTextDocument(List.of("A document to sign"));
    byte[] xml = bytes("<doc><item>to sign</item></doc>");
    byte[] plain = bytes("a plain file");
    SignRequest[] requests = {new SignRequest(pdf, "doc.pdf", 3), new SignRequest(xml, "doc.xml", 4),
        new SignRequest(plain, "doc.txt", 0)};
    // Without a PIN the whole batch fails with SignException; the same requests are signed on the
    // next line with the PIN.
    assertThrows(SignException.class, () -> unit.signRequests(requests, null, null, null, false));
    unit.signRequests(requests, PIN, null, null, false);

    assertPdf(requests[0].getSignedDocument());
    assertXml(requests[1].getSignedDocument(), unit.getSigningCertificate().getX509Certificate().getPublicKey());
    assertCms(requests[2].getSignedDocument(), plain);
  }

  @Test
  void queueIsSignedInOrderUpToTheSignatureCount() throws Exception {
    SimulatedReaders.reader("Queue reader", false).insert(dtrust(true));
    SmartCardSignUnit unit = new SmartCardSignUnit("Queue reader", null, null, true, 0, 2);
    // Built directly, the unit must have its reader set up by hand instead of through SignerMain.
    unit.initCardReader();
    // Reading the card runs in the background: wait for the certificates before storing the PIN,
    // then wait for the unit to be ready.
    SignerTest.await(unit::hasAnyCertificate);
    unit.storePin(bytes(PIN));
    SignerTest.await(unit::isReadyToSign);
    List<SignRequest> requests = List.of(new SignRequest(bytes("first"), "1.txt", 0),
        new SignRequest(bytes("second"), "2.txt", 0), new SignRequest(bytes("third"), "3.txt", 0));
    SignRequestQueue queue = new SignRequestQueue(requests, 0);
    unit.enqueue(queue);
    // The failed third request is also counted as completed, so three entries means the queue has
    // been worked through.
    SignerTest.await(() -> 3 == queue.getCompleted().size());
    // The completed list keeps the order in which the requests were queued.
    assertEquals(requests, queue.getCompleted());
    assertCms(requests.get(0).getSignedDocument(), bytes("first"));
    assertCms(requests.get(1).getSignedDocument(), bytes("second"));
    // the third signature is past the count of one PIN entry
    assertNull(requests.get(2).getSignedDocument());
    assertEquals(1, queue.getFailures().size());
    // Using up the signature count drops the unit out of the ready state.
    assertFalse(unit.isReadyToSign());
    unit.close();
  }

  @Test
  void withinTheClearanceTimeNoPinIsAsked() throws Exception {
    SimulatedReaders.reader("Clearance reader", false).insert(dtrust(true));
    SmartCardSignUnit unit = new SmartCardSignUnit("Clearance reader", null, null, false, 1, 0);
    unit.initCardReader();
    SignRequest first = new SignRequest(bytes("first"), "1.txt", 0);
    // The first signature needs the right PIN, and a wrong one fails.
    assertThrows(SignException.class, () -> unit.signRequests(new SignRequest[] {first}, "999999", null, null, false));
    unit.signRequests(new SignRequest[] {first}, PIN, null, null, false);
    SignRequest second = new SignRequest(bytes("second"), "2.txt", 0);
    // Right after a successful signature the wrong PIN is not checked, so this request is signed.
    unit.signRequests(new SignRequest[] {second}, "999999", null, null, false);
    assertCms(second.getSignedDocument(), bytes("second"));

    // past the clearance minute the PIN given is presented to the card again
    Field lastSignTime = SignUnit.class.getDeclaredField("lastSignTime");
    lastSignTime.setAccessible(true);
    // Moving lastSignTime back 61 seconds puts the unit past the one-minute clearance without
    // waiting.
    lastSignTime.setLong(unit, System.currentTimeMillis() - 61000);
    SignRequest third = new SignRequest(bytes("third"), "3.txt", 0);
    assertThrows(SignException.class, () -> unit.signRequests(new SignRequest[] {third}, "999999", null, null, false));
    assertNull(third.getSignedDocument());
  }

  @Test
  void xmlSignatureWithAnXPathFilterCoversOnlyTheFilteredPartAndPdfaIsRequiredOnRequest() throws Exception {
    SimulatedReaders.reader("Options reader", false).insert(dtrust(false));
    SignUnit unit = unit("Options reader");
    SignRequest xml = new SignRequest(bytes("<doc><part>signed</part><note>free</note></doc>"), "doc.xml", 4);
    XPathTransformFilter filter = new XPathTransformFilter();
    filter.setTransformMethod(1);
    filter.setXPathExpression("//part");
    xml.setXmlFilters(new XPathTransformFilter[] {filter});
    unit.signRequests(new SignRequest[] {xml}, PIN, null, null, false);
    String signed = new String(xml.getSignedDocument(), StandardCharsets.UTF_8);
    PublicKey key = unit.getSigningCertificate().getX509Certificate().getPublicKey();
    // Changing text outside //part keeps the signature valid, while changing the text inside
    // breaks it; the AssertionError comes from assertTrue inside assertXml.
    assertXml(bytes(signed.replace(">free<", ">changed<")), key);
    assertThrows(AssertionError.class, () -> assertXml(bytes(signed.replace(">signed<", ">changed<")), key));

    SignRequest pdf = new SignRequest(PdfDocument.createTextDocument(List.of("Not PDF/A")), "doc.pdf", 3);
    // A plain generated PDF is not PDF/A, so requiring PDF/A makes signing fail with a message
    // that names it.
    pdf.setPdfaRequired(true);
    assertTrue(assertThrows(SignException.class, () -> unit.signRequests(new SignRequest[] {pdf}, PIN, null, null,
        false)).getMessage().contains("PDF/A"));
  }

  @Test
  void rawSignatureAndDecryptionWithTheCardsKeys() throws Exception {
    GematikSimCard card = new GematikSimCard("111111", "222222", false, "12345678", 1);
    SimulatedReaders.reader("Raw reader", false).insert(card);
    // This card has two PINs: 222222 is given straight to signData, and 111111 comes later through
    // the session's dialog callback.
    SecSignerSession session = SignerMain.open("Raw reader", listener);
    SignUnit unit = session.getController().getSignUnits()[0];
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes("raw data"));
    // signData gets both the bare hash and the hash with its digest OID added, and the result
    // verifies as SHA256withRSA over the original data.
    byte[] signature = unit.signData(hash, RsaPkcs1Verifier.addOid(hash, new Sha256Digest()), new Sha256Digest(), false,
        false, "222222", true);
    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initVerify(card.getSignatureCertificate());
    rsa.update(bytes("raw data"));
    assertTrue(rsa.verify(signature));

    // the card PIN entered in the signer's dialog opens the authentication and decryption keys
    session.onOk(bytes("111111"), null, null);
    X509Certificate encryption = unit.getDecryptCertificate().getX509Certificate();
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, encryption.getPublicKey());
    // Data encrypted with the public key of the decryption certificate comes back unchanged after
    // the card decrypts it.
    assertArrayEquals(bytes("secret"), unit.decryptData(cipher.doFinal(bytes("secret")), false));
    // signAuth signs the same hash with the authentication key, checked against the authentication
    // certificate.
    byte[] auth = unit.signAuth(hash, false);
    Signature authRsa = Signature.getInstance("SHA256withRSA");
    authRsa.initVerify(unit.getAuthCertificate().getX509Certificate());
    authRsa.update(bytes("raw data"));
    assertTrue(authRsa.verify(auth));
  }

  @Test
  void tiffSignaturesNeedTheLicence() throws Exception {
    SimulatedReaders.reader("Tiff reader", false).insert(dtrust(false));
    SignUnit unit = unit("Tiff reader");
    // The bytes are only a file header; signing stops at the licence check, which is reported with
    // the word license.
    SignRequest tiff = new SignRequest(new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0}, "scan.tif", 6);
    assertTrue(assertThrows(SignException.class, () -> unit.signRequests(new SignRequest[] {tiff}, PIN, null, null,
        false)).getMessage().contains("license"));
  }

  /** A user who types the PIN into the PIN dialog once it shows. */
  static void typeInPinDialog(String pin) {
    // The thread waits until the shown window is a PinEntryDialog, fills in its text field and
    // clicks OK; if interrupted, it sets the interrupt flag again and ends.
    new Thread(() -> {
      try {
        SignerTest.await(() -> SignerTest.shown() instanceof PinEntryDialog);
        SignerTest.find(SignerTest.shown(), TextField.class, null).setText(pin);
        SignerTest.click("OK");
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }).start();
  }

  @RepeatedTest(5)
  @Timeout(60)
  void unitsPinDialogWaitsForTheEntryWhileTheCardSigns() throws Exception {
    // Skipped on headless machines, since the PIN dialog needs a display.
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    DTrustSimCard card = dtrust(false);
    SimulatedReaders.reader("Pin pad reader", true).insert(card);
    SignUnit unit = unit("Pin pad reader");
    // The typing thread starts before signData, which is given no PIN and waits until the dialog's
    // OK hands one over.
    typeInPinDialog(PIN);
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes("typed"));
    byte[] signature = unit.signData(hash, RsaPkcs1Verifier.addOid(hash, new Sha256Digest()), new Sha256Digest(), false,
        false, null, true);
    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initVerify(card.getSignatureCertificate());
    rsa.update(bytes("typed"));
    assertTrue(rsa.verify(signature));
    // After signing, no dialog is left on screen.
    assertNull(SignerTest.shown());
  }

  /** The PIN dialog of a CardOS card takes the six digits that the card's PIN may have. */
  @Test
  @Timeout(60)
  void cardOsPinDialogTakesASixDigitPin() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    SimulatedReaders.reader("CardOS dialog reader", true).insert(new CardOsSimCard("1234"));
    SecSignerSession session = SignerMain.open("CardOS dialog reader", null);
    ((CardOsPin) session.getController().getSmartCardMgr()).authenticate(bytes("1234"), bytes("135790"),
        bytes("24680135"));
    // The authenticate call above uses the card's PIN 1234 and sets 135790, so the dialog must
    // accept this six-digit PIN.
    typeInPinDialog("135790");
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes("typed"));
    assertTrue(session.getController().getSignUnits()[0].signData(hash,
        RsaPkcs1Verifier.addOid(hash, new Sha256Digest()), new Sha256Digest(), false, false, null, true).length > 0);
  }
}
