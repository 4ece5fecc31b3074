package welroren.dave.bo;

import java.util.Date;

import welroren.secpki.bo.TrustedCA;
import welroren.secsignersigg.Criteria;

/**
 * A row of the table CertOcspResp: a certificate, attribute certificate or CRL (Data, IsCrl) of an
 * issuer (OcspCertIDIssuerId) with its serial number, key usages, algorithms and OCSP response, and
 * the query by example over it.
 */
public class CertOcspResp extends Criteria {

  public CertOcspResp() {
    super("CertOcspResp");
  }

  public Long getOcspCertIdIssuerId() {
    return (Long) get("OcspCertIDIssuerId");
  }

  public void setOcspCertIdIssuerId(Long value) {
    set("OcspCertIDIssuerId", value);
  }

  public String getCertSerialNumber() {
    return (String) get("CertSerialNumber");
  }

  public void setCertSerialNumber(String value) {
    set("CertSerialNumber", value);
  }

  public void setCertValidNotAfter(Date value) {
    set("CertValidNotAfter", value);
  }

  public void setCertValidNotBefore(Date value) {
    set("CertValidNotBefore", value);
  }

  public void setCertPubKeyHex(String value) {
    set("CertPubKeyHex", value);
  }

  public void setCertPubKeyAlgId(Long value) {
    set("CertPubKeyAlgId", value);
  }

  public void setCertSigAlgId(Long value) {
    set("CertSigAlgId", value);
  }

  public void setCertHashAlgId(Long value) {
    set("CertHashAlgId", value);
  }

  public void setTrustedCaId(Long value) {
    set("TrustedCAId", value);
  }

  public void setAttribCert(Boolean value) {
    set("IsAttribCert", value);
  }

  public void setCrtKUDigSig(Boolean value) {
    set("IsCrtKUDigSig", value);
  }

  public void setCrtKUNonRep(Boolean value) {
    set("IsCrtKUNonRep", value);
  }

  public void setCrtKUKeyEnc(Boolean value) {
    set("IsCrtKUKeyEnc", value);
  }

  public void setCrtKUDataEnc(Boolean value) {
    set("IsCrtKUDataEnc", value);
  }

  public void setCrtKUKeyAgr(Boolean value) {
    set("IsCrtKUKeyAgr", value);
  }

  public void setCrtKUKeyCertSign(Boolean value) {
    set("IsCrtKUKeyCertSign", value);
  }

  public void setCrtKUCrlSign(Boolean value) {
    set("IsCrtKUCrlSign", value);
  }

  public void setCrtKUEncipherOnly(Boolean value) {
    set("IsCrtKUEncipherOnly", value);
  }

  public void setCrtKUDecipherOnly(Boolean value) {
    set("IsCrtKUDecipherOnly", value);
  }

  public void setCrtKUTspSign(Boolean value) {
    set("IsCrtKUTspSign", value);
  }

  public void setCrtKUOcspSign(Boolean value) {
    set("IsCrtKUOcspSign", value);
  }

  public void setCrtKUTslSign(Boolean value) {
    set("IsCrtKUTslSign", value);
  }

  public void setCrtKUTlsClientAuth(Boolean value) {
    set("IsCrtKUTlsClientAuth", value);
  }

  public void setCrtKUEmailSig(Boolean value) {
    set("IsCrtKUEmailSig", value);
  }

  public void setRootCert(Boolean value) {
    set("IsRootCert", value);
  }

  public void setBaseCertSerialNum(String value) {
    set("BaseCertSerialNum", value);
  }

  public void setBaseOcspCrtIdIssId(Long value) {
    set("BaseOcspCrtIDIssId", value);
  }

  public void setOcspCertStatus(Long value) {
    set("OcspCertStatus", value);
  }

  public void setOcspThisUpdate(Date value) {
    set("OcspThisUpdate", value);
  }

  public void setOcspNextUpdate(Date value) {
    set("OcspNextUpdate", value);
  }

  public Date getOcspProducedAt() {
    return (Date) get("OcspProducedAt");
  }

  public void setOcspProducedAt(Date value) {
    set("OcspProducedAt", value);
  }

  public Date getOcspRevocationTime() {
    return (Date) get("OcspRevocationTime");
  }

  public void setOcspRevocationTime(Date value) {
    set("OcspRevocationTime", value);
  }

  public void setOcspSigAlgId(Long value) {
    set("OcspSigAlgId", value);
  }

  public void setOcspHashAlgId(Long value) {
    set("OcspHashAlgId", value);
  }

  public void setOcspCrtSigAlgId(Long value) {
    set("OcspCrtSigAlgId", value);
  }

  public void setOcspCrtHashAlgId(Long value) {
    set("OcspCrtHashAlgId", value);
  }

  public void setCertTspSigAlgId(Long value) {
    set("CertTspSigAlgId", value);
  }

  public void setCertTspHashAlgId(Long value) {
    set("CertTspHashAlgId", value);
  }

  public void setCertTspMsgImpAlgId(Long value) {
    set("CertTspMsgImpAlgId", value);
  }

  public void setOcspTspSigAlgId(Long value) {
    set("OcspTspSigAlgId", value);
  }

  public void setOcspTspHashAlgId(Long value) {
    set("OcspTspHashAlgId", value);
  }

  public void setOcspTspMsgImpAlgId(Long value) {
    set("OcspTspMsgImpAlgId", value);
  }

  public void setOcspRevocationReasonId(Long value) {
    set("OcspRevocationReasonId", value);
  }

  public void setExportable(Boolean value) {
    set("IsExportable", value);
  }

  /** True for a CRL. */
  public boolean isCrl() {
    return Boolean.TRUE.equals(get("IsCrl"));
  }

  /** The DER encoding of the certificate or CRL. */
  public byte[] getData() {
    return (byte[]) get("Data");
  }

  /** Rows must have a name attribute row whose columns equal the own ones and that matches the pattern. */
  public void addNameAttrJoin(UsrCrtNameAttr pattern, String[] columns, String[] nameAttrColumns) {
    addJoin(pattern, columns, nameAttrColumns, false);
  }

  /** Joins the trusted CA of the row (alias b), e.g. to sort by b.name. */
  public void addTrustedCaJoin(TrustedCA trustedCa, String[] columns, String[] trustedCaColumns) {
    addJoin(trustedCa, columns, trustedCaColumns, true);
  }
}
