/*
 * Reads a CMS signature, or the last signature embedded in a signed PDF, into a SignatureInfo. For
 * a PDF, parse finds the /ByteRange and /Contents pair, rebuilds the signed bytes from the two
 * ranges and treats the hex contents as a detached CMS signature over them. Both paths then go
 * through read, which collects every signer's certificate and signing time but checks only the
 * first signer's signature value. Any library or runtime failure is wrapped in a
 * WorkflowException.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Parses a CMS signature, or the last signature of a signed PDF document (its /ByteRange and
 * /Contents), and verifies the signature value of the first signer.
 */
public final class SignatureParser {

  /**
   * Groups 1 to 4 are the two offset and length pairs of /ByteRange. Group 5 is the hex text
   * between the angle brackets of /Contents.
   */
  private static final Pattern PDF_SIGNATURE = Pattern.compile(
      "/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\\]\\s*/Contents\\s*<([0-9A-Fa-f]+)>");

  private SignatureParser() {
  }

  /**
   * @param signature a CMS signature or a signed PDF document
   * @param content the content that a detached CMS signature signed; null for none
   * @param checkValidity true to give {@link SignatureInfo#CERTIFICATE_INVALID} for a first
   *     signer whose certificate is not valid now
   */
  public static SignatureInfo parse(byte[] signature, byte[] content, boolean checkValidity) throws WorkflowException {
    try {
      if (PadesDocument.isPdf(signature)) {
        // ISO-8859-1 maps each byte to exactly one char, so the regex can scan binary PDF data
        // without any decoding errors.
        String pdf = new String(signature, StandardCharsets.ISO_8859_1);
        Matcher m = PDF_SIGNATURE.matcher(pdf);
        int[] range = null;
        String contents = null;
        // Each match overwrites the previous one, so the pair that appears last in the file is the
        // one parsed.
        while (m.find()) {
          range = new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
              Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
          contents = m.group(5);
        }
        if (range == null) {
          throw new WorkflowException("The PDF document holds no signature.");
        }
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // The two writes join the two ranges and skip the /Contents value between them; for
        // example, [0 100 300 50] yields bytes 0 to 99 followed by 300 to 349. An offset outside
        // the array makes write throw an IndexOutOfBoundsException. Too large a number makes
        // parseInt fail with a NumberFormatException. Both are wrapped at 161.
        signed.write(signature, range[0], range[1]);
        signed.write(signature, range[2], range[3]);
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed.toByteArray()),
            HexUtil.decode(contents));
        List<X509Certificate> certificates = new ArrayList<>();
        List<Date> signTimes = new ArrayList<>();
        int status = read(cms, certificates, signTimes, checkValidity);
        return new PdfSignature(certificates, signTimes, status, new PadesDocument(signature));
      }
      // With no content given, the signature must carry its own content; otherwise the signed
      // content is null and the status stays NOT_VERIFIED.
      CMSSignedData cms = content == null ? new CMSSignedData(signature)
          : new CMSSignedData(new CMSProcessableByteArray(content), signature);
      List<X509Certificate> certificates = new ArrayList<>();
      List<Date> signTimes = new ArrayList<>();
      int status = read(cms, certificates, signTimes, checkValidity);
      return new SignatureInfo(certificates, signTimes, status);
    } catch (CMSException | CertificateException | OperatorCreationException | RuntimeException e) {
      throw new WorkflowException("Cannot parse the signature: " + e.getMessage(), e);
    }
  }

  /** Adds each signer's certificate and signing time; returns the verify status of the first. */
  private static int read(CMSSignedData cms, List<X509Certificate> certificates, List<Date> signTimes,
      boolean checkValidity) throws CMSException, CertificateException, OperatorCreationException, WorkflowException {
    // This status is only changed for the first signer, and only when signed content is present.
    int status = SignatureInfo.NOT_VERIFIED;
    for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
      // The certificate is looked up by the signer's identifier, and the first match is used.
      Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(signer.getSID());
      if (matches.isEmpty()) {
        throw new WorkflowException("The signature holds no certificate of its signer.");
      }
      X509CertificateHolder holder = matches.iterator().next();
      X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
      Date signTime = null;
      AttributeTable attributes = signer.getSignedAttributes();
      // A signer without signed attributes, or without a signing-time attribute, gets a null time
      // in its slot, which keeps both lists the same length.
      Attribute time = attributes == null ? null : attributes.get(CMSAttributes.signingTime);
      if (time != null) {
        signTime = Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate();
      }
      // The certificates list is empty only during the first iteration, because each pass adds one
      // certificate at 197.
      if (certificates.isEmpty() && cms.getSignedContent() != null) {
        try {
          status = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)) ? SignatureInfo.VERIFIED
              : SignatureInfo.INVALID;
        } catch (CMSSignerDigestMismatchException e) {
          status = SignatureInfo.INVALID;
        }
        // The validity check runs only on a signature that has already verified, and it checks
        // against the current time.
        if (status == SignatureInfo.VERIFIED && checkValidity) {
          try {
            certificate.checkValidity();
          } catch (CertificateException e) {
            status = SignatureInfo.CERTIFICATE_INVALID;
          }
        }
      }
      certificates.add(certificate);
      signTimes.add(signTime);
    }
    // A signature with no signer infos fails here, not with an empty result.
    if (certificates.isEmpty()) {
      throw new WorkflowException("The signature has no signer.");
    }
    return status;
  }
}
