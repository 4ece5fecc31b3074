package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.DatabaseException;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

public class SmartCardCertProfileDao
  extends AbstractDao<SmartCrdCertProf>
{

  public SmartCardCertProfileDao(RequestContext appContext, UserSession warningThread) {
    super(appContext, warningThread);
  }

  @Override
  protected SmartCrdCertProf newEntity() {
    return new SmartCrdCertProf();
  }
  
  @Override
  public void initialize(BusinessObject entity, Connection con)
    throws HttpException, DaoException, SQLException
  {
    initialize(entity, con, false);
  }
  
  /**
   * Gets the list of certificate profiles that are to be mapped to a particular
   * smartcard enrollment profile id for a particular organization id.
   * 
   * @param smartcardProfileId The id of the smartcard enrollment profile.
   * @param orgId The id of the organization.
   * @param con A valid JDBC database connection for executing the operation.
   * @return A list of certificate profiles that are to be mapped with the smartcard
   *    enrollment profile id.
   * @throws HttpException
   * @throws SQLException
   */
  public List<CertProfile> getMappedCertProfiles(Long smartcardProfileId, Long orgId, Connection con)
    throws HttpException, SQLException
  {
    if (orgId == null)
      throw new HttpException("Cannot get mapped certificate profiles for smartcard profile since orgId is null.", null);
    if (smartcardProfileId == null)
      throw new HttpException("Cannot get mapped certificate profiles for smartcard profile since smartcardProfileId is null.", null);
    
    // Add the CertProfile's condition corresponding to the smartcard enrollment profile
    SmartCrdCertProf smartcardCa = new SmartCrdCertProf();
    smartcardCa.setTypeId(Long.valueOf(1L));
    SmartCrdCertProf smartcardProfile = new SmartCrdCertProf();
    smartcardProfile.setId(smartcardProfileId);
    smartcardProfile.setTableName("SmartCrdCertProf");
    smartcardProfile.setParent(smartcardCa);
    
    // Run the query for getting mapped certificate profiles that have been
    // mapped for a particular organization id, and smartcard enrollment profile id
    CertProfile certProf = new CertProfile();
    certProf.setOrgId(orgId);
    try {
      certProf.addCondition("certProfileId", BusinessObject.IN, smartcardProfile);
    } catch (DatabaseException e) {
      throw new HttpException("Cannot get mapped certificate profiles for smartcard profile id '" +
          smartcardProfileId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
    }
    
    // Return the list of mapped certificate profiles
    return new CertProfileDao(appContext, warningThread).getList(certProf, con);
  }

}
