package welroren.secsignerext;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The holder of a certificate as its subject names them: name, organisation, telephone and address;
 * null for what the subject does not give.
 */
public class SignerCertInfo {

  private final String subject;

  /** @param subject the subject's distinguished name (RFC 2253) */
  public SignerCertInfo(String subject) {
    this.subject = subject;
  }

  private String get(String type) {
    try {
      for (Rdn rdn : new LdapName(subject).getRdns()) {
        if (rdn.getType().equalsIgnoreCase(type)) {
          return String.valueOf(rdn.getValue());
        }
      }
    } catch (InvalidNameException e) {
      Log.info("Not a distinguished name: " + subject);
    }
    return null;
  }

  public String getName() {
    return get("CN");
  }

  public String getOrganization() {
    return get("O");
  }

  public String getPhone() {
    return get("2.5.4.20");
  }

  public String getStreet() {
    return get("STREET");
  }

  public String getCity() {
    return get("L");
  }

  public String getPostalCode() {
    return get("2.5.4.17");
  }

  public String getCountry() {
    return get("C");
  }
}
