/*
 * Maps one CertOcspResp row of certificate, key-usage, OCSP and time-stamp columns. Nearly every
 * column has only a setter, so the class is filled by callers to describe a row. Of the columns,
 * only the issuer, serial number, OCSP times, CRL flag and data can be read back. It has no id
 * column. The two join helpers both delegate to the inherited addJoin and differ only in the
 * target object and the boolean they pass.
 */
package welroren.dave.bo;

import java.util.Date;

import welroren.secpki.bo.TrustedCA;
import welroren.secsignerext.BusinessObject;

/**
 * A row of the table CertOcspResp: a certificate, attribute certificate or CRL (Data, IsCrl) of an
 * issuer (OcspCertIDIssuerId) with its serial number, key usages, algorithms and OCSP response, and
 * the query by example over it.
 */
public class CertOcspResp extends BusinessObject {

  /**
   * The accessors spell this getOcspCertIdIssuerId and setOcspCertIdIssuerId, while the field
   * keeps the ID spelling; setTrustedCaId and setBaseOcspCrtIdIssId differ from their fields in
   * the same way.
   */
  private Long ocspCertIDIssuerId;
  private String certSerialNumber;
  /**
   * Dates are stored by reference, so a Date the caller changes after setting it changes this row
   * too.
   */
  private Date certValidNotAfter;
  private Date certValidNotBefore;
  private String certPubKeyHex;
  private Long certPubKeyAlgId;
  private Long certSigAlgId;
  private Long certHashAlgId;
  private Long trustedCAId;
  /**
   * These is-prefixed Boolean fields are written by setters without the prefix, e.g.
   * setAttribCert. Except for isCrl none can be read back, and each may stay null when its setter
   * is never called.
   */
  private Boolean isAttribCert;
  private Boolean isCrtKUDigSig;
  private Boolean isCrtKUNonRep;
  private Boolean isCrtKUKeyEnc;
  private Boolean isCrtKUDataEnc;
  private Boolean isCrtKUKeyAgr;
  private Boolean isCrtKUKeyCertSign;
  private Boolean isCrtKUCrlSign;
  private Boolean isCrtKUEncipherOnly;
  private Boolean isCrtKUDecipherOnly;
  private Boolean isCrtKUTspSign;
  private Boolean isCrtKUOcspSign;
  private Boolean isCrtKUTslSign;
  private Boolean isCrtKUTlsClientAuth;
  private Boolean isCrtKUEmailSig;
  private Boolean isRootCert;
  private String baseCertSerialNum;
  /**
   * Has a setter only, like baseCertSerialNum above.
   */
  private Long baseOcspCrtIDIssId;
  private Long ocspCertStatus;
  private Date ocspThisUpdate;
  private Date ocspNextUpdate;
  private Date ocspProducedAt;
  private Date ocspRevocationTime;
  private Long ocspSigAlgId;
  private Long ocspHashAlgId;
  private Long ocspCrtSigAlgId;
  private Long ocspCrtHashAlgId;
  private Long certTspSigAlgId;
  private Long certTspHashAlgId;
  private Long certTspMsgImpAlgId;
  private Long ocspTspSigAlgId;
  private Long ocspTspHashAlgId;
  private Long ocspTspMsgImpAlgId;
  private Long ocspRevocationReasonId;
  private Boolean isExportable;
  /**
   * The method isCrl() shares this field's name, which Java allows; the method, not the field, is
   * what callers reach.
   */
  private Boolean isCrl;
  private byte[] data;

  /** Table CertOcspResp has no id column: a row is keyed by issuer and serial number. */
  @Override
  public String idColumn() {
    return null;
  }

  public Long getOcspCertIdIssuerId() {
    return ocspCertIDIssuerId;
  }

  public void setOcspCertIdIssuerId(Long value) {
    this.ocspCertIDIssuerId = value;
  }

  public String getCertSerialNumber() {
    return certSerialNumber;
  }

  public void setCertSerialNumber(String value) {
    this.certSerialNumber = value;
  }

  public void setCertValidNotAfter(Date value) {
    this.certValidNotAfter = value;
  }

  public void setCertValidNotBefore(Date value) {
    this.certValidNotBefore = value;
  }

  public void setCertPubKeyHex(String value) {
    this.certPubKeyHex = value;
  }

  public void setCertPubKeyAlgId(Long value) {
    this.certPubKeyAlgId = value;
  }

  public void setCertSigAlgId(Long value) {
    this.certSigAlgId = value;
  }

  public void setCertHashAlgId(Long value) {
    this.certHashAlgId = value;
  }

  public void setTrustedCaId(Long value) {
    this.trustedCAId = value;
  }

  public void setAttribCert(Boolean value) {
    this.isAttribCert = value;
  }

  public void setCrtKUDigSig(Boolean value) {
    this.isCrtKUDigSig = value;
  }

  public void setCrtKUNonRep(Boolean value) {
    this.isCrtKUNonRep = value;
  }

  public void setCrtKUKeyEnc(Boolean value) {
    this.isCrtKUKeyEnc = value;
  }

  public void setCrtKUDataEnc(Boolean value) {
    this.isCrtKUDataEnc = value;
  }

  public void setCrtKUKeyAgr(Boolean value) {
    this.isCrtKUKeyAgr = value;
  }

  public void setCrtKUKeyCertSign(Boolean value) {
    this.isCrtKUKeyCertSign = value;
  }

  public void setCrtKUCrlSign(Boolean value) {
    this.isCrtKUCrlSign = value;
  }

  public void setCrtKUEncipherOnly(Boolean value) {
    this.isCrtKUEncipherOnly = value;
  }

  public void setCrtKUDecipherOnly(Boolean value) {
    this.isCrtKUDecipherOnly = value;
  }

  public void setCrtKUTspSign(Boolean value) {
    this.isCrtKUTspSign = value;
  }

  public void setCrtKUOcspSign(Boolean value) {
    this.isCrtKUOcspSign = value;
  }

  public void setCrtKUTslSign(Boolean value) {
    this.isCrtKUTslSign = value;
  }

  public void setCrtKUTlsClientAuth(Boolean value) {
    this.isCrtKUTlsClientAuth = value;
  }

  public void setCrtKUEmailSig(Boolean value) {
    this.isCrtKUEmailSig = value;
  }

  public void setRootCert(Boolean value) {
    this.isRootCert = value;
  }

  public void setBaseCertSerialNum(String value) {
    this.baseCertSerialNum = value;
  }

  public void setBaseOcspCrtIdIssId(Long value) {
    this.baseOcspCrtIDIssId = value;
  }

  public void setOcspCertStatus(Long value) {
    this.ocspCertStatus = value;
  }

  public void setOcspThisUpdate(Date value) {
    this.ocspThisUpdate = value;
  }

  public void setOcspNextUpdate(Date value) {
    this.ocspNextUpdate = value;
  }

  /**
   * Returns the stored Date object itself; changing it changes this row.
   */
  public Date getOcspProducedAt() {
    return ocspProducedAt;
  }

  public void setOcspProducedAt(Date value) {
    this.ocspProducedAt = value;
  }

  public Date getOcspRevocationTime() {
    return ocspRevocationTime;
  }

  public void setOcspRevocationTime(Date value) {
    this.ocspRevocationTime = value;
  }

  public void setOcspSigAlgId(Long value) {
    this.ocspSigAlgId = value;
  }

  public void setOcspHashAlgId(Long value) {
    this.ocspHashAlgId = value;
  }

  public void setOcspCrtSigAlgId(Long value) {
    this.ocspCrtSigAlgId = value;
  }

  public void setOcspCrtHashAlgId(Long value) {
    this.ocspCrtHashAlgId = value;
  }

  public void setCertTspSigAlgId(Long value) {
    this.certTspSigAlgId = value;
  }

  public void setCertTspHashAlgId(Long value) {
    this.certTspHashAlgId = value;
  }

  public void setCertTspMsgImpAlgId(Long value) {
    this.certTspMsgImpAlgId = value;
  }

  public void setOcspTspSigAlgId(Long value) {
    this.ocspTspSigAlgId = value;
  }

  public void setOcspTspHashAlgId(Long value) {
    this.ocspTspHashAlgId = value;
  }

  public void setOcspTspMsgImpAlgId(Long value) {
    this.ocspTspMsgImpAlgId = value;
  }

  public void setOcspRevocationReasonId(Long value) {
    this.ocspRevocationReasonId = value;
  }

  public void setExportable(Boolean value) {
    this.isExportable = value;
  }

  /** True for a CRL. */
  public boolean isCrl() {
    // A null column reads as false, so a row whose CRL flag was never set counts as a certificate.
    return Boolean.TRUE.equals(isCrl);
  }

  /** The DER encoding of the certificate or CRL. */
  public byte[] getData() {
    // Returned as stored, not copied, and null when no data was set.
    return data;
  }

  /** Rows must have a name attribute row whose columns equal the own ones and that matches the pattern. */
  public void addNameAttrJoin(UsrCrtNameAttr pattern, String[] columns, String[] nameAttrColumns) {
    // Passes false as the last addJoin argument, where addTrustedCaJoin passes true.
    addJoin(pattern, columns, nameAttrColumns, false);
  }

  /** Joins the trusted CA of the row (alias b), e.g. to sort by b.name. */
  public void addTrustedCaJoin(TrustedCA trustedCa, String[] columns, String[] trustedCaColumns) {
    // The same delegation as addNameAttrJoin, with the trusted CA as the join target and true as
    // the flag.
    addJoin(trustedCa, columns, trustedCaColumns, true);
  }
}
