package welroren.secsignerext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * An LDAP directory (Active Directory) of a realm (table LdapConnector), reached through JNDI. The
 * connection is opened on first use and closed by {@link #release()}.
 */
public class LdapConnector {

  private final String url;
  private final String bindDn;
  private final String bindPassword;
  private final String baseDn;
  private DirContext context;

  public LdapConnector(String url, String bindDn, String bindPassword, String baseDn) {
    this.url = url;
    this.bindDn = bindDn;
    this.bindPassword = bindPassword;
    this.baseDn = baseDn;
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
      NamingEnumeration<SearchResult> found = connect().search(baseDn, "(sAMAccountName={0})",
          new Object[] {account}, controls);
      if (!found.hasMore()) {
        throw new WorkflowException("There is no LDAP account '" + account + "' under '" + baseDn + "'.");
      }
      Attribute control = found.next().getAttributes().get("userAccountControl");
      return control != null && (Integer.parseInt(control.get().toString()) & 2) != 0;
    } catch (NamingException | NumberFormatException e) {
      throw new WorkflowException("Cannot read the LDAP account '" + account + "' at " + url + ": " + e.getMessage(), e);
    }
  }

  private DirContext connect() throws NamingException {
    if (context == null) {
      Hashtable<String, String> env = new Hashtable<>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, url);
      if (bindDn != null) {
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, bindDn);
        env.put(Context.SECURITY_CREDENTIALS, bindPassword);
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
        Log.warning("Cannot close the LDAP connection to " + url + ": " + e.getMessage());
      }
      context = null;
    }
  }
}
