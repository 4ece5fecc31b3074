package welroren.secsignersigg;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * A business object of one table that is also its own query by example: the columns that are set
 * must match, the conditions narrow further, and {@link #select} runs the parameterised SQL and
 * fills one object per row. Condition operators: 5 LIKE, 7 &gt;=, 9 &lt;=, 10 BETWEEN (range), 12
 * IN (the same column of the rows that the {@link Criteria} given as value selects). Column
 * function 24 is UPPER. Names of properties are column names (case does not matter).
 */
public abstract class Criteria {

  private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, Integer> columnFunctions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /** {column, operator, value, second value} */
  private final List<Object[]> conditions = new ArrayList<>();
  /** {joined Criteria, own columns, its columns, outer join with alias b} */
  private final List<Object[]> joins = new ArrayList<>();
  private String tableName;
  private Criteria parent;
  private String[] nullColumns = new String[0];
  private String[] notNullColumns = new String[0];
  private String orderBy;
  private Criteria sortPrototype;
  private boolean listing;

  protected Criteria(String tableName) {
    this.tableName = tableName;
  }

  /** Sets a column's value; null takes it out of the query. */
  protected void set(String column, Object value) {
    if (value == null) {
      values.remove(column);
    } else {
      values.put(column, value);
    }
  }

  protected Object get(String column) {
    return values.get(column);
  }

  /** Puts this object's values into the other. */
  void copyTo(Criteria other) {
    other.values.putAll(values);
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  /** The parent's values and conditions must hold for the same row, too. */
  public void setParent(Criteria parent) {
    this.parent = parent;
  }

  public void addCondition(String column, int operator, Object value) throws ProfileException {
    if (operator != 5 && operator != 7 && operator != 9 && !(operator == 12 && value instanceof Criteria)) {
      throw new ProfileException("The condition operator " + operator + " on " + column + " is not supported.");
    }
    conditions.add(new Object[] {column, operator, value, null});
  }

  public void addRangeCondition(String column, int operator, Object from, Object to) throws ProfileException {
    if (operator != 10) {
      throw new ProfileException("The range operator " + operator + " on " + column + " is not supported.");
    }
    conditions.add(new Object[] {column, operator, from, to});
  }

  public void setColumnFunction(String column, int function) {
    columnFunctions.put(column, function);
  }

  public void setNullColumns(String[] columns) {
    nullColumns = columns;
  }

  public void setNotNullColumns(String[] columns) {
    notNullColumns = columns;
  }

  /**
   * Rows must have a row of the other's table whose columns equal the own columns and that matches
   * the other; an outer join (alias b) only makes the other's columns available for sorting.
   */
  protected void addJoin(Criteria other, String[] columns, String[] otherColumns, boolean outer) {
    joins.add(new Object[] {other, columns, otherColumns, outer});
  }

  /** The SQL ORDER BY clause, e.g. "certValidNotAfter DESC". */
  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }

  /** The prototype whose set columns a listing reads. */
  public void setSortPrototype(Criteria sortPrototype) {
    this.sortPrototype = sortPrototype;
  }

  /** Makes {@link #select} read only the columns set in the sort prototype. */
  public void prepareForListing() {
    listing = true;
  }

  /** The rows that match, each in a new object of the factory. */
  public <T extends Criteria> List<T> select(Connection con, Supplier<T> factory) throws SQLException {
    List<Object> params = new ArrayList<>();
    StringBuilder sql = new StringBuilder("SELECT ");
    if (listing && sortPrototype != null) {
      sql.append("t.").append(String.join(", t.", sortPrototype.values.keySet()));
    } else {
      sql.append("t.*");
    }
    sql.append(" FROM ").append(tableName).append(" t");
    for (Object[] join : joins) {
      if ((Boolean) join[3]) {
        sql.append(" LEFT JOIN ").append(((Criteria) join[0]).tableName).append(" b ON ")
            .append(joinCondition("b", "t", join));
      }
    }
    sql.append(" WHERE ").append(where("t", params, new int[1]));
    if (orderBy != null) {
      sql.append(" ORDER BY ").append(orderBy);
    }
    List<T> rows = new ArrayList<>();
    try (PreparedStatement st = con.prepareStatement(sql.toString())) {
      for (int i = 0; i < params.size(); i++) {
        Object value = params.get(i);
        st.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
            ? new Timestamp(((Date) value).getTime()) : value);
      }
      try (ResultSet rs = st.executeQuery()) {
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
          T row = factory.get();
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            Object value = rs.getObject(i);
            row.set(meta.getColumnLabel(i), value instanceof Blob
                ? ((Blob) value).getBytes(1, (int) ((Blob) value).length()) : value);
          }
          rows.add(row);
        }
      }
    }
    return rows;
  }

  private static String joinCondition(String alias, String ownAlias, Object[] join) {
    String[] columns = (String[]) join[1];
    String[] otherColumns = (String[]) join[2];
    StringBuilder sql = new StringBuilder("1 = 1");
    for (int i = 0; i < columns.length; i++) {
      sql.append(" AND ").append(alias).append('.').append(otherColumns[i]).append(" = ")
          .append(ownAlias).append('.').append(columns[i]);
    }
    return sql.toString();
  }

  /** The WHERE condition of this object on the alias; its values are added to params. */
  private String where(String alias, List<Object> params, int[] aliasCount) {
    StringBuilder sql = new StringBuilder("1 = 1");
    for (Map.Entry<String, Object> value : values.entrySet()) {
      sql.append(" AND ").append(column(alias, value.getKey())).append(" = ?");
      params.add(value.getValue());
    }
    for (Object[] c : conditions) {
      String column = column(alias, (String) c[0]);
      switch ((Integer) c[1]) {
        case 5: sql.append(" AND ").append(column).append(" LIKE ?"); break;
        case 7: sql.append(" AND ").append(column).append(" >= ?"); break;
        case 9: sql.append(" AND ").append(column).append(" <= ?"); break;
        case 10: sql.append(" AND ").append(column).append(" BETWEEN ? AND ?"); break;
        default:
          Criteria sub = (Criteria) c[2];
          String subAlias = "s" + ++aliasCount[0];
          sql.append(" AND ").append(column).append(" IN (SELECT ").append(subAlias).append('.').append(c[0])
              .append(" FROM ").append(sub.tableName).append(' ').append(subAlias).append(" WHERE ")
              .append(sub.where(subAlias, params, aliasCount)).append(')');
          continue;
      }
      params.add(c[2]);
      if (c[3] != null) {
        params.add(c[3]);
      }
    }
    for (String column : nullColumns) {
      sql.append(" AND ").append(alias).append('.').append(column).append(" IS NULL");
    }
    for (String column : notNullColumns) {
      sql.append(" AND ").append(alias).append('.').append(column).append(" IS NOT NULL");
    }
    for (Object[] join : joins) {
      if (!(Boolean) join[3]) {
        String joinAlias = "j" + ++aliasCount[0];
        Criteria other = (Criteria) join[0];
        sql.append(" AND EXISTS (SELECT 1 FROM ").append(other.tableName).append(' ').append(joinAlias)
            .append(" WHERE ").append(joinCondition(joinAlias, alias, join)).append(" AND ")
            .append(other.where(joinAlias, params, aliasCount)).append(')');
      }
    }
    if (parent != null) {
      sql.append(" AND ").append(parent.where(alias, params, aliasCount));
    }
    return sql.toString();
  }

  private String column(String alias, String column) {
    return Integer.valueOf(24).equals(columnFunctions.get(column))
        ? "UPPER(" + alias + '.' + column + ')' : alias + '.' + column;
  }
}
