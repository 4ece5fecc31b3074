package welroren.secsignerext;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * What a parsed signature (see {@link SignatureParser}) tells of its signers, in the order of its
 * signer infos: the certificate and signing time of each, and whether the first one verified.
 */
public class SignatureInfo {

  /** The signature value matches the signed content. */
  public static final int VERIFIED = 0;
  /** The signature value does not match the signed content. */
  public static final int INVALID = 1;
  /** The signed content was not given, so the signature value could not be checked. */
  public static final int NOT_VERIFIED = 2;
  /** The signature value matches, but the certificate is not valid now. */
  public static final int CERTIFICATE_INVALID = 3;

  private final List<X509Certificate> certificates;
  private final List<Date> signTimes;
  private final int verifyStatus;

  public SignatureInfo(List<X509Certificate> certificates, List<Date> signTimes, int verifyStatus) {
    this.certificates = certificates;
    this.signTimes = signTimes;
    this.verifyStatus = verifyStatus;
  }

  /** The DER encoding of the certificate of the signer at the index. */
  public byte[] getCertBytes(int index) throws CertificateEncodingException {
    return certificates.get(index).getEncoded();
  }

  /** The subject of the certificate of the signer at the index. */
  public X500Principal getCertificate(int index) {
    return certificates.get(index).getSubjectX500Principal();
  }

  /** The signing time that the signer at the index signed, null when it gives none. */
  public Date getSignTime(int index) {
    return signTimes.get(index);
  }

  /** {@link #VERIFIED}, {@link #INVALID}, {@link #NOT_VERIFIED} or {@link #CERTIFICATE_INVALID}. */
  public Integer getVerifyStatus() {
    return verifyStatus;
  }
}
