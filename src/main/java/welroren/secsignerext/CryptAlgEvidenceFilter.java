package welroren.secsignerext;

import java.util.Date;

import welroren.dave.bo.CertOcspResp;

/**
 * The search condition on the dates until which the algorithms of a certificate (and its
 * time-stamp) or of its OCSP response (and its time-stamp) are deemed secure.
 */
public final class CryptAlgEvidenceFilter {

  private CryptAlgEvidenceFilter() {
  }

  /**
   * Narrows the filter to rows whose expiry dates lie in the interval (a missing bound is open), of
   * the certificate and/or the OCSP response.
   */
  public static void apply(CertOcspResp filter, Date begin, Date end, boolean certificate, boolean ocspResponse)
      throws DatabaseException {
    for (String column : new String[] {certificate ? "CertEvidenceExpire" : null, ocspResponse ? "OcspEvidenceExpire" : null}) {
      if (column == null) {
        continue;
      }
      if (begin != null && end != null) {
        filter.addRangeCondition(column, BusinessObject.BETWEEN, begin, end);
      } else if (end != null) {
        filter.addCondition(column, BusinessObject.LESS_EQUAL, end);
      } else if (begin != null) {
        filter.addCondition(column, BusinessObject.GREATER_EQUAL, begin);
      }
    }
  }
}
