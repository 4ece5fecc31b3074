package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.dave.bo.CertOcspResp;
import welroren.secsignersigg.AbstractDao;

/**
 * Reads the table CertOcspResp and the revocation state of its certificates.
 */
public class CertOcspRespRepository extends AbstractDao<CertOcspResp> {

  public CertOcspRespRepository(RequestContext context, UserSession warningThread) {
    super(context, warningThread);
  }

  @Override
  protected CertOcspResp newEntity() {
    return new CertOcspResp();
  }

  public List<CertOcspResp> findList(CertOcspResp filter, Connection con) throws SQLException {
    return getList(filter, con);
  }

  /**
   * The revocation state of the row's certificate: from the CRLs of its issuer (useCrl), else from
   * its OCSP response.
   *
   * @param key the row's key, for messages
   * @param userOrgId the organisation of the user; the CRLs are not kept per organisation here
   * @throws WorkflowException when the state is not known: no CRL of the issuer, or no OCSP response
   */
  public static RevocationState findRevocationState(CertOcspResp certificate, String key, CrlDateLookup crlDateLookup,
      Long userOrgId, boolean useCrl, Connection con) throws WorkflowException {
    if (useCrl) {
      return new RevocationState(crlDateLookup.findRevocationDate(certificate, con));
    }
    if (certificate.getOcspProducedAt() == null) {
      throw new WorkflowException("The certificate " + key + " has no OCSP response.");
    }
    return new RevocationState(certificate.getOcspRevocationTime());
  }
}
