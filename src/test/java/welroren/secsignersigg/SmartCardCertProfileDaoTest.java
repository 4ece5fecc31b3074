/*
 * Checks, against the test server's database and inside one transaction, which certificate
 * profiles SmartCardCertProfileDao maps to a smart-card enrolment profile for one organisation,
 * and how CertProfileDao.initialize resolves an organisation's profile. The rows inserted first
 * are the only data the assertions rely on, and the final rollback removes them.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.TestServer;

/**
 * The certificate profiles mapped to a smart-card enrolment profile, on the server's database.
 */
class SmartCardCertProfileDaoTest {

  @Test
  void mappedCertificateProfilesOfTheOrganisation() throws Exception {
    TestServer.start();
    RequestContext ctx = RequestContext.getInstance();
    Connection con = ctx.openConnection();
    try {
      try (Statement st = con.createStatement()) {
        // Profiles 601 to 603 belong to organisation 60 and 604 to organisation 61, so a lookup
        // for organisation 60 must leave 604 out.
        st.executeUpdate("INSERT INTO CertProfile (CertProfileId, OrgId) VALUES (601, 60), (602, 60), (603, 60), (604, 61)");
        // profile 7 maps 601 and 604 (other org) with type 1, 602 with type 2; profile 8 maps 603
        st.executeUpdate("INSERT INTO SmartCrdCertProf (Id, TypeId, CertProfileId) VALUES "
            + "(7, 1, 601), (7, 1, 604), (7, 2, 602), (8, 1, 603)");
      }
      SmartCardCertProfileDao dao = new SmartCardCertProfileDao(ctx, null);
      List<CertProfile> mapped = dao.getMappedCertProfiles(7L, 60L, con);
      // Of profile 7's three mappings only 601 is expected: 604 belongs to another organisation
      // and 602 is mapped with type 2.
      assertEquals(List.of(601L), mapped.stream().map(CertProfile::getCertProfileId).collect(Collectors.toList()));
      // Enrolment profile 9 has no mapping rows, which must give an empty list rather than an
      // exception.
      assertTrue(dao.getMappedCertProfiles(9L, 60L, con).isEmpty());
      // A null organisation id is refused with an HttpException.
      assertThrows(HttpException.class, () -> dao.getMappedCertProfiles(7L, null, con));

      CertProfile profile = new CertProfile();
      profile.setOrgId(61L);
      // Organisation 61 owns only profile 604, so initialize is expected to fill in that id.
      new CertProfileDao(ctx, null).initialize(profile, con);
      assertEquals(604L, profile.getCertProfileId());
      profile.setOrgId(62L);
      // Organisation 62 owns no profile, so initialize must fail with a DaoException.
      assertThrows(DaoException.class, () -> new CertProfileDao(ctx, null).initialize(profile, con));
    } finally {
      // Rolling back before closing discards the inserted rows, so a later run starts from the
      // same tables.
      ctx.rollback(con, null);
      ctx.closeConnection(con);
    }
  }
}
