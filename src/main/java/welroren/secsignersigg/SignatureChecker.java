/*
 * Sniffs the signature bytes to pick one of three paths: an encapsulated or detached CMS
 * signature, every signature dictionary of a PDF, or the XML signatures of a document. Each path
 * appends one entry per signer to a list that check owns and returns under "signerslist". check
 * then reduces that list to the overall verdict. Any exception ends the whole check with a false
 * verdict and an "error" message, but it keeps the entries already collected.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welroren.secsignerext.HttpResponse;
import welroren.secsignerext.Log;
import welroren.secsignerext.XmlParser;
import welroren.secsignerext.XmlSignature;
import welroren.workflow.bo.WorkflowConf;

/**
 * Checks the signatures of a document with Bouncy Castle (CMS and the CMS signatures of PDF
 * documents) and the JDK (XML signatures): a signed PDF, a signed XML document, or a document with
 * its detached CMS signature. The cryptographic check is made with the certificate the signature
 * carries; whether that certificate is trusted is not checked.
 * <p>
 * The result: "sigcheckresult" (all signatures valid), "signerslist" (per signature "signer",
 * "sigvalid", "signingtime" and for PDF documents the revision "pdfdocumentversion"),
 * "sigfilename", "versioncheckresult" and "augmentedSig" (false: no signature is augmented by
 * validation data here).
 */
public final class SignatureChecker {

  private SignatureChecker() {
  }

  public static Map<String, Object> check(DocumentItem item, HttpResponse document, HttpResponse signature,
      byte[][] validationData, boolean explanationText, String helpdeskPhone, boolean showAugmentedSignature,
      WorkflowConf conf, Long orgId, Long archiveOrgId, String language, Connection connection) {
    // These defaults are set before the try, so they are present even when checking fails.
    Map<String, Object> result = new HashMap<>();
    List<Map<String, Object>> signers = new ArrayList<>();
    byte[] signed = signature.getContent();
    result.put("sigfilename", signature.getFileName());
    result.put("versioncheckresult", Boolean.TRUE);
    result.put("augmentedSig", Boolean.FALSE);
    try {
      // With no separate document, the signature must carry its content; otherwise the document's
      // bytes are the detached content that was signed.
      if (HtmlTemplateUtils.isSignedData(signed)) {
        checkCms(document == null ? new CMSSignedData(signed)
            : new CMSSignedData(new CMSProcessableByteArray(document.getContent()), signed), null, signers);
      } else if (HtmlTemplateUtils.isPdf(signed)) {
        try (PDDocument pdf = Loader.loadPDF(signed)) {
          for (PDSignature pdfSignature : pdf.getSignatureDictionaries()) {
            // The end of the second signed range is where this signature's revision ends: for a
            // range of {0, 1000, 9000, 500} that is 9000 + 500 = 9500 bytes. That value is passed
            // on to PdfVersionList.
            int[] range = pdfSignature.getByteRange();
            checkCms(new CMSSignedData(new CMSProcessableByteArray(pdfSignature.getSignedContent(signed)),
                withoutPadding(pdfSignature.getContents(signed))), PdfVersionList.versionOf(signed, (long) range[2] + range[3]), signers);
          }
        }
      } else if (HtmlTemplateUtils.isXml(signed, null)) {
        checkXml(signed, signers);
      }
      // If nothing was found, for example bytes that are neither CMS, PDF nor XML, the list is
      // empty and the verdict is false.
      result.put("sigcheckresult", !signers.isEmpty() && signers.stream().allMatch(s -> Boolean.TRUE.equals(s.get("sigvalid"))));
    } catch (Exception e) {
      // A failure in any one PDF signature aborts the loop, so later signatures get no entry.
      Log.error(e, "Cannot check the signatures of " + signature.getFileName());
      result.put("sigcheckresult", Boolean.FALSE);
      result.put("error", e.getMessage());
    }
    // This is put after the try, so a failed check still returns the entries collected before the
    // failure.
    result.put("signerslist", signers);
    return result;
  }

  /** The CMS signature of a PDF signature without the zeros that fill its place. */
  static byte[] withoutPadding(byte[] contents) throws java.io.IOException {
    // Only the first ASN.1 object is read, and the zeros after it are ignored. A 3000-byte
    // signature in an 8192-byte placeholder comes back as its 3000 encoded bytes.
    try (org.bouncycastle.asn1.ASN1InputStream in = new org.bouncycastle.asn1.ASN1InputStream(contents)) {
      return in.readObject().getEncoded();
    }
  }

  private static void checkCms(CMSSignedData cms, Integer version, List<Map<String, Object>> signers) throws Exception {
    // The certificate is matched by the signer id. With no matching certificate, the entry has no
    // "signer" and stays invalid.
    for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
      @SuppressWarnings("unchecked")
      Collection<X509CertificateHolder> certificates = cms.getCertificates().getMatches(signer.getSID());
      Map<String, Object> entry = new HashMap<>();
      boolean valid = false;
      if (!certificates.isEmpty()) {
        // Only the first matching certificate is used.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certificates.iterator().next());
        entry.put("signer", certificate.getSubjectX500Principal().getName());
        // Verification errors are logged instead of thrown, so one bad signer does not stop the
        // others from being checked.
        try {
          valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
        } catch (Exception e) {
          Log.info("Signature of " + certificate.getSubjectX500Principal() + " is invalid: " + e.getMessage());
        }
      }
      // The signing time is optional and is taken from the first value of the signed attribute.
      if (signer.getSignedAttributes() != null && signer.getSignedAttributes().get(CMSAttributes.signingTime) != null) {
        entry.put("signingtime", Time.getInstance(signer.getSignedAttributes().get(CMSAttributes.signingTime)
            .getAttrValues().getObjectAt(0)).getDate());
      }
      entry.put("sigvalid", valid);
      // This is null for a plain CMS signature, which has no PDF revision.
      entry.put("pdfdocumentversion", version);
      signers.add(entry);
    }
  }

  private static void checkXml(byte[] xml, List<Map<String, Object>> signers) throws Exception {
    // Every element in any namespace with an "Id" attribute is registered as an ID. Without that,
    // references such as "#xyz" cannot be resolved and validation fails.
    Document document = XmlParser.parse(xml).getElement().getOwnerDocument();
    NodeList all = document.getElementsByTagNameNS("*", "*");
    for (int i = 0; i < all.getLength(); i++) {
      Element element = (Element) all.item(i);
      if (element.hasAttribute("Id")) {
        element.setIdAttribute("Id", true);
      }
    }
    NodeList signatures = document.getElementsByTagNameNS(XmlSignature.DSIG_NS, "Signature");
    for (int i = 0; i < signatures.getLength(); i++) {
      // A one-element array lets the key selector see the certificate that is set only after the
      // context is built; the selector runs inside validate.
      X509Certificate[] certificate = new X509Certificate[1];
      DOMValidateContext context = new DOMValidateContext(new KeySelector() {
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
          return () -> (Key) certificate[0].getPublicKey();
        }
      }, signatures.item(i));
      // Only the first embedded certificate of this signature is used. Without one, the entry
      // stays invalid and has no signer.
      Element encoded = (Element) ((Element) signatures.item(i)).getElementsByTagNameNS(XmlSignature.DSIG_NS, "X509Certificate").item(0);
      Map<String, Object> entry = new HashMap<>();
      boolean valid = false;
      if (encoded != null) {
        certificate[0] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded.getTextContent())));
        entry.put("signer", certificate[0].getSubjectX500Principal().getName());
        valid = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
      }
      entry.put("sigvalid", valid);
      // XML entries carry no signing time and no "pdfdocumentversion" key.
      entry.put("signingtime", (Date) null);
      signers.add(entry);
    }
  }
}
