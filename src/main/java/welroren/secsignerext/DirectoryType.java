package welroren.secsignerext;

/**
 * The kinds of user directories whose entries the server knows (table ExtDirEntry, column
 * dirType): LDAP servers and Azure AD.
 */
public enum DirectoryType {
  LDAP(1), AZUREAD(2);

  private final int code;

  DirectoryType(int code) {
    this.code = code;
  }

  /** The dirType of the directory's entries. */
  public int getCode() {
    return code;
  }
}
