package welroren.mobile.bo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A queued SecSign ID request (table SecSignReqQueueE), replicated to the fallback server, and the
 * query-by-example criteria that select such rows: conditions on columns, an order and a limit.
 */
public class SecSignReqQueueE {

  private Long id;
  private int type;
  private Date dateCreated;

  private final List<String> conditions = new ArrayList<>();
  private final List<Object> values = new ArrayList<>();
  private String orderBy;
  private int limit;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public Date getDateCreated() {
    return dateCreated;
  }

  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  /**
   * Selects the rows whose column compares to the value by the operator: 7 greater or equal,
   * 9 less or equal.
   */
  public void addCondition(String column, int operator, Object value) {
    if (operator != 7 && operator != 9) {
      throw new IllegalArgumentException("Unknown condition operator " + operator + " for " + column);
    }
    conditions.add(column + (operator == 7 ? " >= ?" : " <= ?"));
    values.add(value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
  }

  /** The SQL order of the rows found, e.g. "SecSignReqQueueEID ASC". */
  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }

  /** The greatest number of rows found; 0 for no limit. */
  public void setLimit(int limit) {
    this.limit = limit;
  }

  /** Prepares the SQL with the conditions and order appended, their values bound and the limit set. */
  public PreparedStatement prepare(Connection conn, String sql) throws SQLException {
    StringBuilder sb = new StringBuilder(sql);
    for (int i = 0; i < conditions.size(); i++) {
      sb.append(i == 0 ? " WHERE " : " AND ").append(conditions.get(i));
    }
    if (orderBy != null) {
      sb.append(" ORDER BY ").append(orderBy);
    }
    PreparedStatement stmt = conn.prepareStatement(sb.toString());
    for (int i = 0; i < values.size(); i++) {
      stmt.setObject(i + 1, values.get(i));
    }
    stmt.setMaxRows(limit);
    return stmt;
  }
}
