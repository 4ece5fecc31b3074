/*
 * Signs each document of a signing request with the private key of the PKCS#12 soft key the
 * request carries. sign opens the key store with the request's password, takes the first alias
 * holding a key and uses one time for all documents. The per-document sign chooses XAdES for
 * format type 4, an embedded PDF signature for type 3 and a detached CMS signature otherwise. Each
 * path hands a SHA-256 hash to signHash, which signs it raw with RSA or ECDSA. Failures inside
 * sign become a status-1 result.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.secsignerext.CertificateHolder;
import welroren.secsignerext.JdkDigest;
import welroren.secsignerext.Log;
import welroren.secsignerext.PdfDocument;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceFactory;
import welroren.secsignerext.SignedDataAts;
import welroren.secsignerext.SignerInfoBlock;
import welroren.secsignerext.XmlSignature;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Signs documents on the server with an uploaded soft key (a PKCS#12 file with an RSA or EC key):
 * PDF documents with an embedded CMS signature (PAdES, {@link PdfDocument}), XML documents with an
 * enveloped XAdES signature ({@link XmlSignature}), others with a detached CMS signature
 * ({@link SignedDataAts}), all with SHA-256. A user's own signing identity (card or SecSign ID) is
 * not at hand on the server, so a request without soft key fails.
 */
public class SecPkiSigner {

  private final ServiceFactory session;

  public SecPkiSigner(RequestContext context, ServiceFactory session) {
    this.session = session;
  }

  /** Signs the request's documents; status 1 and the reason when that fails. */
  public SignatureResult sign(ReqSign request, RequestContext context, Connection connection) {
    // Without a soft key there is nothing to sign with on the server, so the request fails at once
    // with status 1 and no documents.
    if (request.getEncryptedSoftkey() == null) {
      return new SignatureResult(1, "No soft key: the signing identity of user " + request.getUserId()
          + " cannot sign on the server.", null);
    }
    try {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(new ByteArrayInputStream(request.getEncryptedSoftkey()), request.getSoftkeyPassword().toCharArray());
      // Certificate-only entries are skipped, and an alias whose check throws counts as no key;
      // with no key entry the IllegalArgumentException ends in the catch below.
      String alias = Collections.list(store.aliases()).stream().filter(a -> isKey(store, a)).findFirst()
          .orElseThrow(() -> new IllegalArgumentException("The soft key holds no private key."));
      PrivateKey key = (PrivateKey) store.getKey(alias, request.getSoftkeyPassword().toCharArray());
      X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
      // One time for every document, so all signatures and reference ids of a request carry the
      // same signing time.
      Date time = new Date();
      for (DocumentSig document : request.getDocumentSig()) {
        document.setSignature(sign(document, key, certificate, time));
      }
      Log.info("User " + session.getUserName() + " signed " + request.getDocumentSig().length + " documents.");
      return new SignatureResult(0, "OK", request.getDocumentSig());
    } catch (Exception e) {
      Log.error(e, "Signing failed");
      return new SignatureResult(1, "Signing failed: " + e.getMessage(), null);
    }
  }

  private static boolean isKey(KeyStore store, String alias) {
    try {
      return store.isKeyEntry(alias);
    } catch (Exception e) {
      return false;
    }
  }

  private static byte[] sign(DocumentSig document, PrivateKey key, X509Certificate certificate, Date time) throws Exception {
    // Format type 4: the signature element is appended to the document first and referenced with
    // the enveloped-signature transform, which leaves the signature itself out of the digest taken
    // by getHashToSign.
    if (document.getSignatureFormatType() == 4) {
      XmlDocument xml = welroren.secsignerext.XmlParser.parse(document.getDocument());
      String referenceId = XmlSignature.createReferenceId("ref-id", time);
      XmlSignature signature = new XmlSignature(null, null, referenceId, new DefaultDigester(), true,
          "RSA".equals(key.getAlgorithm()) ? "rsa" : "ecdsa", time, null, document.isUseLegacyEtsiTs101903Format(), true);
      xml.appendChild(signature.getSignatureElement());
      signature.addReference("", referenceId, "", new DefaultDigester(), XmlTransforms.XmlTransformType.ENVELOPED_SIG,
          new XPathTransformFilter[0]);
      signature.setSignatureValue(signHash(key, signature.getHashToSign(true)),
          new EncodedCertificate2(certificate.getEncoded()), null);
      // The XML declaration is written by hand before the document, and the text is encoded as
      // UTF-8 to match it.
      StringWriter out = new StringWriter().append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      xml.write(out);
      return out.toString().getBytes(StandardCharsets.UTF_8);
    }
    if (document.getSignatureFormatType() == 3) {
      PdfDocument pdf = new PdfDocument(document.getDocument());
      // Format type 3: prepareSignature returns the content whose detached CMS signature is then
      // inserted into the PDF before it is closed and read back.
      byte[] content = pdf.prepareSignature(256, time, document.getPDFAnnotations(),
          (PdfFormField[]) document.getPdfFormFields(), document.isPdfFormFieldsReadOnly());
      pdf.insertSignature(cades(content, key, certificate, time));
      pdf.close(true);
      return pdf.getBytes();
    }
    return cades(document.getDocument(), key, certificate, time);
  }

  /** A detached CMS signature of the data. */
  private static byte[] cades(byte[] data, PrivateKey key, X509Certificate certificate, Date time) throws Exception {
    JdkDigest digest = new JdkDigest("SHA-256", "SHA256with" + ("RSA".equals(key.getAlgorithm()) ? "RSA" : "ECDSA"));
    digest.update(data);
    SignedDataAts signedData = new SignedDataAts((byte[]) null, null);
    // The signer info is built over the data's SHA-256 digest; its getSignatureValue gives the
    // hash that signHash signs, and addEntry stores that signature with it.
    SignerInfoBlock signer = signedData.createSignerInfoFull(true, digest.digest(), digest, false,
        new CertificateHolder(certificate.getEncoded()), true, time, null, null, false, null, null, null);
    signedData.addEntry(signer, signHash(key, signer.getSignatureValue()));
    return signedData.getEncoded();
  }

  /** The signature of the SHA-256 hash: RSA PKCS#1 v1.5, or ECDSA as r || s. */
  private static byte[] signHash(PrivateKey key, byte[] hash) throws Exception {
    if ("RSA".equals(key.getAlgorithm())) {
      // NONEwithRSA applies PKCS#1 v1.5 padding to the given bytes without hashing them, so the
      // hash is first wrapped in its SHA-256 DigestInfo.
      Signature rsa = Signature.getInstance("NONEwithRSA");
      rsa.initSign(key);
      rsa.update(DigestInfoUtil.encode(hash, "SHA-256"));
      return rsa.sign();
    }
    Signature ecdsa = Signature.getInstance("NONEwithECDSA");
    ecdsa.initSign(key);
    ecdsa.update(hash);
    ASN1Sequence rs = ASN1Sequence.getInstance(ecdsa.sign());
    // Each of r and s is padded to the curve's field size in bytes: for a 256-bit field (256 + 7)
    // / 8 = 32, so the result is 64 bytes.
    int length = (((java.security.interfaces.ECKey) key).getParams().getCurve().getField().getFieldSize() + 7) / 8;
    BigInteger r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
    BigInteger s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
    return Arrays.concatenate(BigIntegers.asUnsignedByteArray(length, r), BigIntegers.asUnsignedByteArray(length, s));
  }
}
