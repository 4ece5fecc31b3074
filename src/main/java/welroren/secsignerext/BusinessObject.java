package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the business objects. An object is a row of the table named as its class (or the one
 * set): the id is the column "&lt;class name with a lower-case first letter&gt;Id" (e.g.
 * workflPortfolioId) unless the class names another one or none, and each field of the subclasses
 * is the column of the same name (case does not matter).
 * <p>
 * An object is also a query by example: its non-null fields select the rows with equal values,
 * {@link #addCondition}, {@link #addRangeCondition}, the null and not-null columns, the joins and
 * the parent narrow further, {@link #setOrderBy} and {@link #setLimit} order and limit the rows
 * found. All SQL built here takes the values as parameters.
 */
public abstract class BusinessObject {

  /** Operator of {@link #addCondition}: LIKE. */
  public static final int LIKE = 5;
  /** Operator of {@link #addCondition}: greater or equal. */
  public static final int GREATER_EQUAL = 7;
  /** Operator of {@link #addCondition}: less or equal. */
  public static final int LESS_EQUAL = 9;
  /** Operator of {@link #addRangeCondition}: BETWEEN. */
  public static final int BETWEEN = 10;
  /**
   * Operator of {@link #addCondition}: IN a collection of values, or IN the same column of the rows
   * that another object selects.
   */
  public static final int IN = 12;
  /** Column function of {@link #setColumnFunction}: UPPER. */
  public static final int UPPER = 24;
  /** Column function of {@link #setColumnFunction}: LOWER. */
  public static final int LOWER = 23;

  private Long id;

  /** {column, operator, value, second value} */
  private final transient List<Object[]> conditions = new ArrayList<>();
  private final transient Map<String, Integer> columnFunctions = new HashMap<>();
  /** {joined object, own columns, its columns, outer join with alias b} */
  private final transient List<Object[]> joins = new ArrayList<>();
  private transient String tableName;
  private transient BusinessObject parent;
  private transient String[] nullColumns = new String[0];
  private transient String[] notNullColumns = new String[0];
  private transient String orderBy;
  private transient int limit;
  private transient BusinessObject sortPrototype;
  private transient boolean listing;
  private final transient java.util.Set<String> clearedFields = new java.util.HashSet<>();
  /** The objects whose rows a union of them selects; this object's own values are then not used. */
  private final transient List<BusinessObject> unions = new ArrayList<>();
  /** The objects whose values and conditions must hold for the same row, too. */
  private final transient List<BusinessObject> andConditions = new ArrayList<>();
  private transient BusinessObject selectPattern;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  /** The table of the object: the one set, else its class name. */
  public String tableName() {
    return tableName != null ? tableName : getClass().getSimpleName();
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  /**
   * The id column: the table name with a lower-case first letter and "Id" appended; null for a table
   * without an id column.
   */
  public String idColumn() {
    String table = tableName();
    return Character.toLowerCase(table.charAt(0)) + table.substring(1) + "Id";
  }

  /**
   * Selects the rows whose column compares to the value by the operator: {@link #LIKE},
   * {@link #GREATER_EQUAL}, {@link #LESS_EQUAL} or {@link #IN} (the value is a collection or a
   * business object).
   */
  public void addCondition(String column, int operator, Object value) throws DatabaseException {
    if (operator != LIKE && operator != GREATER_EQUAL && operator != LESS_EQUAL
        && !(operator == IN && (value instanceof Collection || value instanceof BusinessObject))) {
      throw new DatabaseException("The condition operator " + operator + " on " + column + " is not supported.");
    }
    conditions.add(new Object[] {column, operator, value, null});
  }

  /** Selects the rows whose column lies between the values ({@link #BETWEEN}). */
  public void addRangeCondition(String column, int operator, Object from, Object to) throws DatabaseException {
    if (operator != BETWEEN) {
      throw new DatabaseException("The range operator " + operator + " on " + column + " is not supported.");
    }
    conditions.add(new Object[] {column, operator, from, to});
  }

  /** Compares the column through the function ({@link #UPPER}). */
  public void setColumnFunction(String column, int function) {
    columnFunctions.put(column.toUpperCase(Locale.ROOT), function);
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
  protected void addJoin(BusinessObject other, String[] columns, String[] otherColumns, boolean outer) {
    joins.add(new Object[] {other, columns, otherColumns, outer});
  }

  /** The parent's values and conditions must hold for the same row, too. */
  public void setParent(BusinessObject parent) {
    this.parent = parent;
  }

  /**
   * Makes the object the union of the objects added: it selects the rows that any of them selects
   * (as a sub-query of {@link #IN}, each with its own select pattern).
   */
  public void addUnion(BusinessObject branch) throws DatabaseException {
    if (branch == null || branch == this) {
      throw new DatabaseException("Cannot add the union pattern " + branch + " to " + tableName() + ".");
    }
    unions.add(branch);
  }

  /** The values and conditions of the other must hold for the same row, too. */
  public void addAndCondition(BusinessObject other) {
    andConditions.add(other);
  }

  /**
   * As a sub-query of {@link #IN}, the object selects the column that is set in the pattern (its
   * first non-null column) in place of the column of the condition.
   */
  public void setSelectPattern(BusinessObject selectPattern) {
    this.selectPattern = selectPattern;
  }

  /** The SQL order of the rows found, e.g. "workflPfStepId ASC". */
  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }

  /** The greatest number of rows found; 0 for no limit. */
  public void setLimit(int limit) {
    this.limit = limit;
  }

  /** The prototype whose set columns a listing reads. */
  public void setSortPrototype(BusinessObject sortPrototype) {
    this.sortPrototype = sortPrototype;
  }

  /** Makes {@link #prepareSelect} read only the columns set in the sort prototype. */
  public void prepareForListing() {
    listing = true;
  }

  /** The columns of the object with their values, the id first (null values included). */
  public Map<String, Object> columnValues() {
    Map<String, Object> values = new LinkedHashMap<>();
    if (idColumn() != null) {
      values.put(idColumn(), id);
    }
    try {
      for (Field field : columnFields(getClass())) {
        values.put(field.getName(), field.get(this));
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return values;
  }

  /** Prepares the SELECT of the rows the object selects (alias t), in the order set. */
  public PreparedStatement prepareSelect(Connection con) throws SQLException {
    if (!unions.isEmpty()) {
      List<Object> values = new ArrayList<>();
      List<String> selects = new ArrayList<>();
      for (BusinessObject branch : unions) {
        selects.add("SELECT t.* FROM " + quote(branch.tableName()) + " t WHERE " + branch.where("t", values, new int[1]));
      }
      String union = String.join(" UNION ", selects);
      if (orderBy != null) {
        union = "SELECT t.* FROM (" + union + ") t ORDER BY " + orderBy;
      }
      PreparedStatement stmt = con.prepareStatement(union);
      bind(stmt, values);
      stmt.setMaxRows(limit);
      return stmt;
    }
    List<Object> values = new ArrayList<>();
    StringBuilder sql = new StringBuilder("SELECT ");
    if (listing && sortPrototype != null) {
      String separator = "";
      for (Map.Entry<String, Object> column : sortPrototype.columnValues().entrySet()) {
        if (column.getValue() != null) {
          sql.append(separator).append("t.").append(quote(column.getKey()));
          separator = ", ";
        }
      }
    } else {
      sql.append("t.*");
    }
    sql.append(" FROM ").append(quote(tableName())).append(" t");
    for (Object[] join : joins) {
      if ((Boolean) join[3]) {
        sql.append(" LEFT JOIN ").append(quote(((BusinessObject) join[0]).tableName())).append(" b ON ")
            .append(joinCondition("b", "t", join));
      }
    }
    sql.append(" WHERE ").append(where("t", values, new int[1]));
    if (orderBy != null) {
      sql.append(" ORDER BY ").append(orderBy);
    }
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    bind(stmt, values);
    stmt.setMaxRows(limit);
    return stmt;
  }

  /**
   * Sets the object's non-null columns but the id, and the cleared fields (see {@link #clearFields})
   * and its null columns (see {@link #setNullColumns}) to NULL, on the rows that the example
   * selects; returns their number.
   */
  public int update(BusinessObject example, Connection con) throws SQLException, DatabaseException {
    List<String> columns = new ArrayList<>();
    List<Object> values = new ArrayList<>();
    columnValues().forEach((name, value) -> {
      if ((value != null || clearedFields.contains(name)) && !name.equals(idColumn())) {
        columns.add(quote(name) + " = ?");
        values.add(value);
      }
    });
    for (String column : nullColumns) {
      columns.add(quote(column) + " = NULL");
    }
    if (columns.isEmpty()) {
      throw new DatabaseException("Nothing to update in " + tableName() + ".");
    }
    String table = quote(example.tableName());
    String sql = "UPDATE " + table + " SET " + String.join(", ", columns) + " WHERE "
        + example.where(table, values, new int[1]);
    try (PreparedStatement stmt = con.prepareStatement(sql)) {
      bind(stmt, values);
      return stmt.executeUpdate();
    }
  }

  /** Makes {@link #update} set the columns of the fields to NULL. */
  public void clearFields(String... fields) {
    clearedFields.addAll(java.util.Arrays.asList(fields));
  }

  /** Deletes the rows that the object selects and returns their number. */
  public int delete(Connection con) throws SQLException {
    List<Object> values = new ArrayList<>();
    String table = quote(tableName());
    try (PreparedStatement stmt = con.prepareStatement(
        "DELETE FROM " + table + " WHERE " + where(table, values, new int[1]))) {
      bind(stmt, values);
      return stmt.executeUpdate();
    }
  }

  private static String joinCondition(String alias, String ownAlias, Object[] join) {
    String[] columns = (String[]) join[1];
    String[] otherColumns = (String[]) join[2];
    StringBuilder sql = new StringBuilder("1 = 1");
    for (int i = 0; i < columns.length; i++) {
      sql.append(" AND ").append(alias).append('.').append(quote(otherColumns[i])).append(" = ")
          .append(ownAlias).append('.').append(quote(columns[i]));
    }
    return sql.toString();
  }

  /** The condition of the object on the alias's row; adds its values. */
  private String where(String alias, List<Object> values, int[] aliasCount) {
    StringBuilder sql = new StringBuilder("1 = 1");
    for (Map.Entry<String, Object> column : columnValues().entrySet()) {
      if (column.getValue() != null) {
        sql.append(" AND ").append(column(alias, column.getKey())).append(" = ?");
        values.add(column.getValue());
      }
    }
    for (Object[] c : conditions) {
      String column = column(alias, (String) c[0]);
      int operator = (Integer) c[1];
      if (operator == IN && c[2] instanceof BusinessObject) {
        sql.append(" AND ").append(column).append(" IN (")
            .append(((BusinessObject) c[2]).subSelect((String) c[0], values, aliasCount)).append(')');
      } else if (operator == IN) {
        Collection<?> in = (Collection<?>) c[2];
        sql.append(in.isEmpty() ? " AND 1 = 0"
            : " AND " + column + " IN (" + "?, ".repeat(in.size() - 1) + "?)");
        values.addAll(in);
      } else {
        sql.append(" AND ").append(column).append(operator == LIKE ? " LIKE ?" : operator == GREATER_EQUAL
            ? " >= ?" : operator == LESS_EQUAL ? " <= ?" : " BETWEEN ? AND ?");
        values.add(c[2]);
        if (operator == BETWEEN) {
          values.add(c[3]);
        }
      }
    }
    for (String column : nullColumns) {
      sql.append(" AND ").append(alias).append('.').append(quote(column)).append(" IS NULL");
    }
    for (String column : notNullColumns) {
      sql.append(" AND ").append(alias).append('.').append(quote(column)).append(" IS NOT NULL");
    }
    for (Object[] join : joins) {
      if (!(Boolean) join[3]) {
        String joinAlias = "j" + ++aliasCount[0];
        BusinessObject other = (BusinessObject) join[0];
        sql.append(" AND EXISTS (SELECT 1 FROM ").append(quote(other.tableName())).append(' ').append(joinAlias)
            .append(" WHERE ").append(joinCondition(joinAlias, alias, join)).append(" AND ")
            .append(other.where(joinAlias, values, aliasCount)).append(')');
      }
    }
    if (parent != null) {
      sql.append(" AND ").append(parent.where(alias, values, aliasCount));
    }
    for (BusinessObject other : andConditions) {
      sql.append(" AND ").append(other.where(alias, values, aliasCount));
    }
    return sql.toString();
  }

  /** The sub-query of the column (or the select pattern's): of each union branch, else of the object. */
  private String subSelect(String column, List<Object> values, int[] aliasCount) {
    if (!unions.isEmpty()) {
      List<String> selects = new ArrayList<>();
      for (BusinessObject branch : unions) {
        selects.add(branch.subSelect(column, values, aliasCount));
      }
      return String.join(" UNION ", selects);
    }
    if (selectPattern != null) {
      for (Map.Entry<String, Object> c : selectPattern.columnValues().entrySet()) {
        if (c.getValue() != null) {
          column = c.getKey();
          break;
        }
      }
    }
    String alias = "s" + ++aliasCount[0];
    return "SELECT " + alias + '.' + quote(column) + " FROM " + quote(tableName()) + ' ' + alias + " WHERE "
        + where(alias, values, aliasCount);
  }

  private String column(String alias, String column) {
    String name = alias + '.' + quote(column);
    Integer function = columnFunctions.get(column.toUpperCase(Locale.ROOT));
    return Integer.valueOf(UPPER).equals(function) ? "UPPER(" + name + ')'
        : Integer.valueOf(LOWER).equals(function) ? "LOWER(" + name + ')' : name;
  }

  /**
   * Inserts the object's non-null columns. Without an id the database generates it, and it is
   * set on the object.
   */
  public void insert(Connection con) throws SQLException, DatabaseException {
    Map<String, Object> columns = new LinkedHashMap<>();
    columnValues().forEach((name, value) -> {
      if (value != null) {
        columns.put(quote(name), value);
      }
    });
    if (columns.isEmpty()) {
      throw new DatabaseException("Nothing to insert into " + tableName() + ".");
    }
    String sql = "INSERT INTO " + quote(tableName()) + " (" + String.join(", ", columns.keySet()) + ") VALUES ("
        + "?, ".repeat(columns.size() - 1) + "?)";
    boolean generated = id == null && idColumn() != null;
    try (PreparedStatement stmt = generated ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
        : con.prepareStatement(sql)) {
      bind(stmt, new ArrayList<>(columns.values()));
      stmt.executeUpdate();
      if (generated) {
        try (ResultSet keys = stmt.getGeneratedKeys()) {
          if (keys.next()) {
            id = keys.getLong(1);
          }
        }
      }
    }
  }

  /** Fills the object from the current row of the result: the id and each field found in it. */
  public void read(ResultSet rs) throws SQLException {
    ResultSetMetaData meta = rs.getMetaData();
    Map<String, Integer> indexes = new HashMap<>();
    for (int i = 1; i <= meta.getColumnCount(); i++) {
      indexes.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), i);
    }
    Integer idIndex = idColumn() == null ? null : indexes.get(idColumn().toUpperCase(Locale.ROOT));
    if (idIndex != null) {
      id = (Long) convert(rs.getObject(idIndex), Long.class);
    }
    try {
      for (Field field : columnFields(getClass())) {
        Integer index = indexes.get(field.getName().toUpperCase(Locale.ROOT));
        if (index != null) {
          field.set(this, convert(rs.getObject(index), field.getType()));
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A new object of the class filled from the current row of the result. */
  public static <T extends BusinessObject> T read(ResultSet rs, Class<T> type) throws SQLException {
    try {
      T bo = type.getDeclaredConstructor().newInstance();
      bo.read(rs);
      return bo;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + type.getName(), e);
    }
  }

  /** The name as an SQL identifier: quoted in upper case, as unquoted names are stored. */
  public static String quote(String name) {
    return '"' + name.toUpperCase(Locale.ROOT) + '"';
  }

  /** Binds the values to the statement's parameters in order (an enum by its name). */
  public static void bind(PreparedStatement stmt, List<Object> values) throws SQLException {
    for (int i = 0; i < values.size(); i++) {
      Object value = values.get(i);
      if (value == null) {
        stmt.setNull(i + 1, stmt.getParameterMetaData().getParameterType(i + 1));
      } else if (value instanceof Date) {
        stmt.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
      } else if (value instanceof Enum) {
        stmt.setString(i + 1, ((Enum<?>) value).name());
      } else if (value instanceof byte[]) {
        stmt.setBytes(i + 1, (byte[]) value);
      } else {
        stmt.setObject(i + 1, value);
      }
    }
  }

  // --- templates (WorkflowTemplateResource)

  /** The columns that {@link #update} sets to NULL and that a query selects as NULL; internal, no JSON. */
  @org.json.JSONPropertyIgnore
  public String[] getNullColumns() {
    return nullColumns;
  }

  /**
   * Sets the columns whose names in lower case are keys of the values (e.g. request data): text,
   * numbers and true/false as the fields' types take them; the id is not set.
   */
  public void setValues(Map<String, ?> values) {
    try {
      for (Field field : columnFields(getClass())) {
        Object value = values.get(field.getName().toLowerCase(Locale.ROOT));
        if (value != null) {
          String text = String.valueOf(value);
          Class<?> type = field.getType();
          field.set(this, type == Long.class ? Long.valueOf(text) : type == Integer.class ? Integer.valueOf(text)
              : type == Boolean.class ? Boolean.valueOf(text) : type == String.class ? text : field.get(this));
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static List<Field> columnFields(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = type; c != BusinessObject.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
          field.setAccessible(true);
          fields.add(field);
        }
      }
    }
    return fields;
  }

  private static Object convert(Object value, Class<?> type) throws SQLException {
    if (value == null || type.isInstance(value)) {
      return value;
    }
    if (type == Long.class) {
      return ((Number) value).longValue();
    }
    if (type == Integer.class) {
      return ((Number) value).intValue();
    }
    if (type == Boolean.class) {
      return ((Number) value).intValue() != 0;
    }
    if (type == Date.class) {
      return new Date(((Timestamp) value).getTime());
    }
    if (type == byte[].class) {
      Blob blob = (Blob) value;
      return blob.getBytes(1, (int) blob.length());
    }
    if (type == String.class && value instanceof Clob) {
      Clob clob = (Clob) value;
      return clob.getSubString(1, (int) clob.length());
    }
    return value;
  }
}
