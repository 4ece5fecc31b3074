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
 * Looks up users and group members in an LDAP directory (over JNDI): e-mail address (mail) and
 * names (givenName, sn, title) of the entries.
 */
public class LdapConnector {

  private static final String[] USER_ATTRIBUTES = {"mail", "givenName", "sn", "title"};

  private final ExtLdapDir dir;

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
   * The entries below the base DN whose user name attribute (sAMAccountName when the directory names
   * none) is the name, or contains it when not exact.
   */
  public List<LdapUserEntry> searchUsers(String name, boolean exact) throws NamingException {
    String attribute = StringUtil.isEmpty(dir.getUserNameAttribute()) ? "sAMAccountName" : dir.getUserNameAttribute();
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    controls.setReturningAttributes(USER_ATTRIBUTES);
    List<LdapUserEntry> users = new ArrayList<>();
    DirContext ctx = open();
    try {
      NamingEnumeration<SearchResult> results = ctx.search(dir.getBaseDn(),
          "(" + attribute + (exact ? "={0})" : "=*{0}*)"), new Object[] {name}, controls);
      while (results.hasMore()) {
        users.add(entry(results.next().getAttributes()));
      }
    } finally {
      ctx.close();
    }
    return users;
  }

  /** The entries of the members (member or uniqueMember) of the group with the DN. */
  public List<ExtUserRecord> findGroupMembers(String groupDn) throws NamingException {
    List<ExtUserRecord> members = new ArrayList<>();
    DirContext ctx = open();
    try {
      Attributes group = ctx.getAttributes(groupDn, new String[] {"member", "uniqueMember"});
      for (String memberAttribute : new String[] {"member", "uniqueMember"}) {
        Attribute dns = group.get(memberAttribute);
        for (int i = 0; dns != null && i < dns.size(); i++) {
          members.add(entry(ctx.getAttributes(String.valueOf(dns.get(i)), USER_ATTRIBUTES)));
        }
      }
    } finally {
      ctx.close();
    }
    return members;
  }

  private DirContext open() throws NamingException {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://" + dir.getHost() + ":" + (dir.getPort() == null ? 389 : dir.getPort()));
    if (dir.getBindDn() != null) {
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, dir.getBindDn());
      env.put(Context.SECURITY_CREDENTIALS, dir.getBindPassword());
    }
    return new InitialDirContext(env);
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
