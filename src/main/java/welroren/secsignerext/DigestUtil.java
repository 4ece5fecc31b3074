package welroren.secsignerext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;

/**
 * The content of a CMS signed data (the SignedData structure): digest algorithms, the encapsulated
 * content, certificates, revocation information and signer infos; it verifies its signers. Also
 * computes digests.
 */
public class DigestUtil extends Asn1Object {

  private final AlgorithmIdentifierSet digestAlgorithms;
  private final SignedData contentInfo;
  private CertificateList certificates;
  private final List<Asn1Object> revocationInfo = new ArrayList<>();
  private final List<SignerInfoBlock> signerInfos = new ArrayList<>();

  /**
   * @param contentInfo the encapsulated content (type and content, which may be absent)
   */
  public DigestUtil(AlgorithmIdentifierSet digestAlgorithms, SignedData contentInfo) {
    super(null);
    this.digestAlgorithms = digestAlgorithms;
    this.contentInfo = contentInfo;
  }

  /** The signed data of the Bouncy Castle form of a SignedData. */
  static DigestUtil parse(ASN1Encodable value) throws ParseException {
    try {
      org.bouncycastle.asn1.cms.SignedData parsed = org.bouncycastle.asn1.cms.SignedData.getInstance(value);
      AlgorithmIdentifierSet algorithms = new AlgorithmIdentifierSet();
      for (ASN1Encodable algorithm : parsed.getDigestAlgorithms()) {
        algorithms.add(AlgorithmIdentifier.of(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(algorithm)));
      }
      ContentInfo content = parsed.getEncapContentInfo();
      DigestUtil signedData = new DigestUtil(algorithms, new SignedData(CryptoParams.of(content.getContentType()),
          content.getContent() == null ? null : new Asn1OctetString(ASN1OctetString.getInstance(content.getContent()).getOctets())));
      if (parsed.getCertificates() != null) {
        for (ASN1Encodable certificate : parsed.getCertificates()) {
          if (certificate instanceof ASN1Sequence) {
            signedData.addCertificate(new CertificateHolder(certificate.toASN1Primitive().getEncoded()));
          } else if (((ASN1TaggedObject) certificate).getTagNo() == 2) {
            signedData.addCertificate(new CrlRevocationSource(
                AttributeCertificate.getInstance(ASN1Sequence.getInstance((ASN1TaggedObject) certificate, false))));
          }
        }
      }
      if (parsed.getCRLs() != null) {
        for (ASN1Encodable crl : parsed.getCRLs()) {
          signedData.revocationInfo.add(crl instanceof ASN1Sequence
              ? new CrlRevocationSource(org.bouncycastle.asn1.x509.CertificateList.getInstance(crl)) : new Asn1Object(crl));
        }
      }
      for (ASN1Encodable signer : parsed.getSignerInfos()) {
        signedData.addSignerInfo(SignerInfoBlock.of(SignerInfo.getInstance(signer)));
      }
      return signedData;
    } catch (IllegalArgumentException | ClassCastException | IOException e) {
      throw new ParseException("Not a valid SignedData: " + e.getMessage(), 0);
    }
  }

  @Override
  public ASN1Encodable toAsn1() {
    ASN1EncodableVector revocations = new ASN1EncodableVector();
    for (Asn1Object revocation : revocationInfo) {
      revocations.add(revocation.toAsn1());
    }
    ASN1EncodableVector signers = new ASN1EncodableVector();
    for (SignerInfoBlock signer : signerInfos) {
      signers.add(signer.toAsn1());
    }
    return new org.bouncycastle.asn1.cms.SignedData((ASN1Set) digestAlgorithms.toAsn1(),
        ContentInfo.getInstance(contentInfo.toAsn1()), certificates == null ? null : (ASN1Set) certificates.toAsn1(),
        revocationInfo.isEmpty() ? null : new DERSet(revocations), new DERSet(signers));
  }

  /** The digest of the data, or else of what the stream gives (null for both: of nothing). */
  public static byte[] computeDigest(Digest digest, byte[] data, DataStream stream) {
    digest.reset();
    if (data != null) {
      digest.update(data);
    } else if (stream != null) {
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0;) {
          digest.update(buffer, 0, n);
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return digest.digest();
  }

  public SignedData getContentInfo() {
    return contentInfo;
  }

  public AlgorithmIdentifierSet getDigestAlgorithms() {
    return digestAlgorithms;
  }

  /** The certificate set; null when there is none. */
  public CertificateList getCertificates() {
    return certificates;
  }

  public void addCertificate(OcspResponseSource certificate) {
    if (certificates == null) {
      certificates = new CertificateList();
    }
    certificates.add(certificate);
  }

  /** Adds the certificate of a signer. */
  public void addSigner(CertificateHolder certificate) {
    addCertificate(certificate);
  }

  /** The certificate of the issuer and serial number; null when there is none. */
  CertificateHolder findCertificate(IssuerAndSerialNumber id) {
    for (int i = 0; id != null && certificates != null && i < certificates.size(); i++) {
      if (certificates.get(i) instanceof CertificateHolder
          && X500Name.getInstance(certificates.get(i).getIssuer().getEncoded()).equals(id.getName())
          && certificates.get(i).getSerialNumber().equals(id.getSerialNumber().getValue())) {
        return (CertificateHolder) certificates.get(i);
      }
    }
    return null;
  }

  /** Adds a CRL (or other revocation information) to the revocation information. */
  public void addRevocationRecord(CrlRevocationSource revocation) {
    revocationInfo.add(revocation);
  }

  /** The revocation information (CRLs, OCSP responses). */
  public Asn1Object[] getRevocationInfo() {
    return revocationInfo.toArray(new Asn1Object[0]);
  }

  /** The attribute certificates of the signer's signer-attributes; null without them. */
  public CrlRevocationSource[] getRevocationSources(int signerIndex) {
    return getSignerInfo(signerIndex).getRevocationSources();
  }

  /** The digest of the data with the first digest algorithm (SHA-256 when there is none). */
  public byte[] hashContent(byte[] data) {
    return computeDigest(firstDigest(), data, null);
  }

  /** The digests of the certificates with the first digest algorithm (SHA-256 when there is none). */
  public byte[][] getCertDigests() {
    byte[][] digests = new byte[certificates == null ? 0 : certificates.size()][];
    for (int i = 0; i < digests.length; i++) {
      digests[i] = computeDigest(firstDigest(), certificates.get(i).getEncoded(), null);
    }
    return digests;
  }

  private Digest firstDigest() {
    return digestAlgorithms.size() == 0 ? new JdkDigest("SHA-256", null) : digestAlgorithms.get(0).createDigest();
  }

  public SignerInfoBlock[] getSignerInfos() {
    return signerInfos.toArray(new SignerInfoBlock[0]);
  }

  public SignerInfoBlock getSignerInfo(int index) {
    return signerInfos.get(index);
  }

  public int getSignerCount() {
    return signerInfos.size();
  }

  public void addSignerInfo(SignerInfoBlock signerInfo) {
    signerInfo.signedData = this;
    signerInfos.add(signerInfo);
  }

  /** The certificate of the signer; null when the certificates do not have it. */
  public CertificateHolder getSigner(int index) {
    return getSignerInfo(index).getCertificate();
  }

  public void addAuthAttribute(SignerAttribute attribute, int signerIndex) {
    getSignerInfo(signerIndex).addSignedAttribute(attribute);
  }

  public void addUnauthAttribute(SignerAttribute attribute, int signerIndex) {
    getSignerInfo(signerIndex).addUnsignedAttribute(attribute);
  }

  /**
   * Verifies the signer: the content (encapsulated, else from the stream, else the given hash of the
   * detached content) must match its message digest and its signature must be valid for its
   * certificate's key.
   *
   * @param contentHash the hash of the detached content
   * @param validAtTime also checks that the certificate is valid at the time (null: the signing time,
   *        without one now)
   * @param annotate also logs a valid signature
   * @param log receives the reasons of a failure
   */
  public boolean verifySignature(int sigId, byte[] contentHash, DataStream stream, Date time, boolean validAtTime,
      boolean annotate, List<VerificationMessage> log) throws IOException, ParseException, HashExpiredException {
    SignerInfoBlock signer = getSignerInfo(sigId);
    CertificateHolder certificate = getSigner(sigId);
    if (certificate == null) {
      return fail(log, "The certificate of signer " + sigId + " is missing.");
    }
    byte[] content = contentInfo.getContentBytes();
    byte[] signedBytes = signer.getSignedAttributes();
    if (signedBytes == null) {
      signedBytes = content;
    } else if (!Arrays.equals(content != null || stream != null ? computeDigest(signer.getDigest(), content, stream)
        : contentHash, signer.getMessageDigest())) {
      return fail(log, "The content does not match the message digest of signer " + sigId + ".");
    }
    try {
      Signature signature = Signature.getInstance(new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(
          new org.bouncycastle.asn1.x509.AlgorithmIdentifier(signer.getDigest().getAlgorithmOid().getOid()),
          (org.bouncycastle.asn1.x509.AlgorithmIdentifier) signer.getSignatureAlgorithm().toAsn1()), new org.bouncycastle.jce.provider.BouncyCastleProvider());
      signature.initVerify(certificate.getX509Certificate().getPublicKey());
      if (signedBytes != null) {
        signature.update(signedBytes);
      } else if (stream != null) {
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0;) {
          signature.update(buffer, 0, n);
        }
      } else {
        return fail(log, "The content signed by signer " + sigId + " is missing.");
      }
      if (!signature.verify(signer.getSignature())) {
        return fail(log, "The signature of signer " + sigId + " is not valid.");
      }
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot verify the signature of signer " + sigId + ": " + e.getMessage(), e);
    }
    if (validAtTime) {
      Date at = time != null ? time : signer.getSigningTime() != null ? signer.getSigningTime() : new Date();
      try {
        certificate.getX509Certificate().checkValidity(at);
      } catch (CertificateException e) {
        return fail(log, "The certificate of signer " + sigId + " is not valid at " + at + ".");
      }
    }
    if (annotate) {
      log.add(new VerificationMessage("The signature of signer " + sigId + " is valid."));
    }
    return true;
  }

  /**
   * {@link #verifySignature} at the time.
   *
   * @param chainModel the validity model of a chain, which is not checked here
   */
  public boolean verifyAtTime(int sigId, byte[] contentHash, Date time, boolean checkExpiry, boolean chainModel,
      List<VerificationMessage> log) throws IOException, ParseException, HashExpiredException {
    return verifySignature(sigId, contentHash, null, time, checkExpiry, false, log);
  }

  /**
   * Verifies this signed data as a time-stamp token: its message imprint must be the hash of the
   * input (else of the stream, else the given imprint), its time the given one and not before from
   * (both when given), and its signer's signature valid at its time.
   */
  public boolean verifyTimestamp(int sigId, byte[] tsInput, DataStream predefTsInput, byte[] messageImprint,
      Date timeStamp, Date from, boolean annotate, List<VerificationMessage> log)
      throws IOException, ParseException, HashExpiredException {
    if (!contentInfo.getContentType().matches(CryptoParams.TST_INFO)) {
      return fail(log, "The signed data is no time-stamp token.");
    }
    TSTInfo info = TSTInfo.getInstance(contentInfo.getContentBytes());
    byte[] imprint = tsInput != null || predefTsInput != null ? computeDigest(
        AlgorithmIdentifier.of(info.getMessageImprint().getHashAlgorithm()).createDigest(), tsInput, predefTsInput)
        : messageImprint;
    if (!Arrays.equals(imprint, info.getMessageImprint().getHashedMessage())) {
      return fail(log, "The time-stamp does not cover the data.");
    }
    Date time = info.getGenTime().getDate();
    if ((timeStamp != null && !timeStamp.equals(time)) || (from != null && time.before(from))) {
      return fail(log, "The time-stamp has the time " + time + ".");
    }
    return verifySignature(sigId, null, null, time, true, annotate, log);
  }

  private static boolean fail(List<VerificationMessage> log, String message) {
    log.add(new VerificationMessage(message));
    return false;
  }
}
