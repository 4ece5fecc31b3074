package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import welroren.mobile.bo.ExtLdapDir;

/**
 * An LDAP directory (Active Directory) of an organisation (table ExtLdapDir), reached through JNDI:
 * looks up users and group members, e-mail address (mail) and names (givenName, sn, title) of the
 * entries, and whether an account is disabled. The connection is opened on first use and closed by
 * {@link #release()}; the searches of users and members release it when done.
 */
public class LdapConnector {

  private static final String[] USER_ATTRIBUTES = {"mail", "givenName", "sn", "title"};

  private final ExtLdapDir dir;
  private DirContext context;

  public LdapConnector(ExtLdapDir dir) {
    this.dir = dir;
  }

  public String getHost() {
    return dir.getHost();
  }

  public ExtLdapDir getExtLdapDir() {
    return dir;
  }

  /**
   * True when the account (sAMAccountName under the base DN) has the flag ACCOUNTDISABLE (2) in
   * its userAccountControl; WorkflowException when it cannot be found or read.
   */
  public boolean isAccountDisabled(String account) throws WorkflowException {
    try {
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      controls.setReturningAttributes(new String[] {"userAccountControl"});
      NamingEnumeration<SearchResult> found = connect().search(dir.getBaseDn(), "(sAMAccountName={0})",
          new Object[] {account}, controls);
      if (!found.hasMore()) {
        throw new WorkflowException("There is no LDAP account '" + account + "' under '" + dir.getBaseDn() + "'.");
      }
      Attribute control = found.next().getAttributes().get("userAccountControl");
      return control != null && (Integer.parseInt(control.get().toString()) & 2) != 0;
    } catch (NamingException | NumberFormatException e) {
      throw new WorkflowException("Cannot read the LDAP account '" + account + "' at " + url() + ": "
          + e.getMessage(), e);
    }
  }

  /**
   * The entries below the base DN whose user name attribute (sAMAccountName when the directory names
   * none) is the name, or contains it when not exact.
   */
  public List<LdapUserEntry> searchUsers(String name, boolean exact) throws NamingException {
    String attribute = StringUtil.isEmpty(dir.getUserNameAttribute()) ? "sAMAccountName" : dir.getUserNameAttribute();
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    controls.setReturningAttributes(USER_ATTRIBUTES);
    List<LdapUserEntry> users = new ArrayList<>();
    try {
      NamingEnumeration<SearchResult> results = connect().search(dir.getBaseDn(),
          "(" + attribute + (exact ? "={0})" : "=*{0}*)"), new Object[] {name}, controls);
      while (results.hasMore()) {
        users.add(entry(results.next().getAttributes()));
      }
    } finally {
      release();
    }
    return users;
  }

  /** The entries of the members (member or uniqueMember) of the group with the DN. */
  public List<ExtUserRecord> findGroupMembers(String groupDn) throws NamingException {
    List<ExtUserRecord> members = new ArrayList<>();
    try {
      DirContext ctx = connect();
      Attributes group = ctx.getAttributes(groupDn, new String[] {"member", "uniqueMember"});
      for (String memberAttribute : new String[] {"member", "uniqueMember"}) {
        Attribute dns = group.get(memberAttribute);
        for (int i = 0; dns != null && i < dns.size(); i++) {
          members.add(entry(ctx.getAttributes(String.valueOf(dns.get(i)), USER_ATTRIBUTES)));
        }
      }
    } finally {
      release();
    }
    return members;
  }

  private String url() {
    return "ldap://" + dir.getHost() + ":" + (dir.getPort() == null ? 389 : dir.getPort());
  }

  private DirContext connect() throws NamingException {
    if (context == null) {
      Hashtable<String, String> env = new Hashtable<>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, url());
      if (dir.getBindDn() != null) {
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, dir.getBindDn());
        env.put(Context.SECURITY_CREDENTIALS, dir.getBindPassword());
      }
      context = new InitialDirContext(env);
    }
    return context;
  }

  /** Closes the connection to the directory. */
  public void release() {
    if (context != null) {
      try {
        context.close();
      } catch (NamingException e) {
        Log.warning("Cannot close the LDAP connection to " + url() + ": " + e.getMessage());
      }
      context = null;
    }
  }

  private static LdapUserEntry entry(Attributes attributes) throws NamingException {
    return new LdapUserEntry(value(attributes, "mail"), value(attributes, "givenName"), value(attributes, "sn"),
        value(attributes, "title"));
  }

  private static String value(Attributes attributes, String name) throws NamingException {
    Attribute attribute = attributes.get(name);
    return attribute == null ? null : String.valueOf(attribute.get());
  }
}
