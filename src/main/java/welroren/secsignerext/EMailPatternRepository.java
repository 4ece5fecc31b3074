package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.EMailPattern;

/**
 * Reads the mail patterns of the organisations (table EMailPattern) on the caller's connection.
 * The column Message holds the text whose UTF-8 bytes the pattern carries. The template admin finds,
 * writes and counts patterns by example (see {@link BusinessObject}).
 */
public class EMailPatternRepository extends BusinessObjectDao {

  private static final String SELECT =
      "SELECT Id, OrgId, EMailGroupId, TypeId, LanguageId, Subject, Message, NewFormat FROM EMailPattern";

  public EMailPatternRepository(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  /** The pattern of the type in the language and group of the organisation; null for none. */
  public EMailPattern find(int typeId, int languageId, Long groupId, Long orgId, Connection con) throws SQLException {
    return DbQuery.first(con, SELECT + " WHERE TypeId = ? AND LanguageId = ? AND EMailGroupId = ? AND OrgId = ?",
        EMailPatternRepository::read, typeId, languageId, groupId, orgId);
  }

  /** A pattern of the type of the organisation in any language and group; null for none. */
  public EMailPattern findInAnyLanguage(int typeId, Long orgId, Connection con) throws SQLException {
    return DbQuery.first(con, SELECT + " WHERE TypeId = ? AND OrgId = ? ORDER BY Id", EMailPatternRepository::read,
        typeId, orgId);
  }

  // --- The template admin's queries by example.

  /** The patterns that the filter selects, in the order of their ids. */
  public List<EMailPattern> findByFilter(EMailPattern filter, Connection con) throws SQLException {
    filter.setOrderBy("Id");
    return find(filter, con);
  }

  /** The pattern of the organisation with the id; null for none. */
  public EMailPattern findById(Long id, Long orgId, Connection con) throws SQLException {
    EMailPattern filter = new EMailPattern();
    filter.setId(id);
    filter.setOrgId(orgId);
    return findFirst(filter, con);
  }

  /** The pattern with the id, of any organisation; null for none. */
  public EMailPattern getById(Long id, Connection con) throws SQLException {
    EMailPattern filter = new EMailPattern();
    filter.setId(id);
    return findFirst(filter, con);
  }

  public List<EMailPattern> findByOrg(Long orgId, Connection con) throws SQLException {
    return findByGroup(null, null, false, orgId, con);
  }

  /**
   * The patterns of the organisation's group, of the type (all types for null), in all languages;
   * with modifiedOnly only those saved through the template admin.
   */
  public List<EMailPattern> findByGroup(Long groupId, Long typeId, boolean modifiedOnly, Long orgId, Connection con)
      throws SQLException {
    return findByLanguage(groupId, typeId, 0, modifiedOnly, orgId, con);
  }

  /** As {@link #findByGroup}, in the language (all languages for 0). */
  public List<EMailPattern> findByLanguage(Long groupId, Long typeId, int languageId, boolean modifiedOnly, Long orgId,
      Connection con) throws SQLException {
    EMailPattern filter = new EMailPattern();
    filter.setEMailGroupId(groupId);
    filter.setTypeId(typeId == null ? null : typeId.intValue());
    filter.setLanguageId(languageId == 0 ? null : (long) languageId);
    filter.setModified(modifiedOnly ? Boolean.TRUE : null);
    filter.setOrgId(orgId);
    return findByFilter(filter, con);
  }

  /** Inserts the pattern; its id is set to the one the database generates. */
  public void insert(EMailPattern pattern, Connection con) throws SQLException, DatabaseException {
    pattern.insert(con);
  }

  /**
   * Sets the non-null columns of the values on the patterns that the filter selects and returns
   * their number.
   *
   * @throws DatabaseException if the values set no column
   * @throws WorkflowException not thrown here; the callers handle it with the other two
   */
  public long update(EMailPattern values, EMailPattern filter, Connection con)
      throws DatabaseException, SQLException, WorkflowException {
    long count = count(filter, con);
    values.update(filter, con);
    return count;
  }

  public long count(EMailPattern filter, Connection con) throws SQLException {
    return find(filter, con).size();
  }

  /** Deletes the patterns that the filter selects and returns their number. */
  public long delete(EMailPattern filter, Connection con) throws SQLException {
    return filter.delete(con);
  }

  private static EMailPattern read(ResultSet rs) throws SQLException {
    EMailPattern p = new EMailPattern();
    p.setId(rs.getLong(1));
    p.setOrgId(rs.getLong(2));
    p.setEMailGroupId((Long) rs.getObject(3));
    p.setTypeId(rs.getInt(4));
    p.setLanguageId(rs.getLong(5));
    p.setSubject(rs.getString(6));
    String message = rs.getString(7);
    p.setMessage(message == null ? null : message.getBytes(StandardCharsets.UTF_8));
    p.setNewFormat(rs.getBoolean(8));
    return p;
  }
}
