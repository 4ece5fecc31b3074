package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import welroren.dave.bo.CertOcspResp;

/**
 * Finds the revocation dates of certificates in the CRLs of their issuers that the table
 * CertOcspResp holds (rows with IsCrl).
 */
public class CrlDateLookup {

  /**
   * The earliest date on which a CRL of the certificate's issuer revokes its serial number (hex);
   * null when none lists it.
   *
   * @throws WorkflowException when no CRL of the issuer is stored
   */
  public Date findRevocationDate(CertOcspResp certificate, Connection con) throws WorkflowException {
    Date revoked = null;
    boolean found = false;
    try (PreparedStatement st = con.prepareStatement(
        "SELECT Data FROM CertOcspResp WHERE OcspCertIDIssuerId = ? AND IsCrl = TRUE")) {
      st.setLong(1, certificate.getOcspCertIdIssuerId());
      try (ResultSet rs = st.executeQuery()) {
        while (rs.next()) {
          found = true;
          Date date = new CrlRevocationSource(rs.getBytes(1)).getRevocationDate(new BigInteger(certificate.getCertSerialNumber(), 16));
          if (date != null && (revoked == null || date.before(revoked))) {
            revoked = date;
          }
        }
      }
    } catch (SQLException | IOException e) {
      throw new WorkflowException("Cannot read the CRLs of issuer " + certificate.getOcspCertIdIssuerId() + ": " + e.getMessage(), e);
    }
    if (!found) {
      throw new WorkflowException("No CRL of issuer " + certificate.getOcspCertIdIssuerId() + " is stored.");
    }
    return revoked;
  }
}
