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
 * Base of the business objects. An object is a row of the table named as its class: the id is
 * the column "&lt;class name with a lower-case first letter&gt;Id" (e.g. workflPortfolioId) unless
 * the class names another one or none, and each field of the subclasses is the column of the same
 * name.
 * <p>
 * An object is also a query by example: its non-null fields select the rows with equal values,
 * {@link #addCondition} adds further conditions, {@link #setOrderBy} and {@link #setLimit} order
 * and limit the rows found. All SQL built here takes the values as parameters.
 */
public abstract class BusinessObject {

  /** Operator of {@link #addCondition}: LIKE. */
  public static final int LIKE = 5;
  /** Operator of {@link #addCondition}: greater or equal. */
  public static final int GREATER_EQUAL = 7;
  /** Operator of {@link #addCondition}: less or equal. */
  public static final int LESS_EQUAL = 9;
  /** Operator of {@link #addCondition}: IN a collection of values. */
  public static final int IN = 12;

  private Long id;

  private final transient List<String> conditions = new ArrayList<>();
  private final transient List<Object> conditionValues = new ArrayList<>();
  private transient String orderBy;
  private transient int limit;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  /** The table of the object: its class name. */
  public String tableName() {
    return getClass().getSimpleName();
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
   * {@link #GREATER_EQUAL}, {@link #LESS_EQUAL} or {@link #IN} (the value is a collection).
   */
  public void addCondition(String column, int operator, Object value) throws DatabaseException {
    switch (operator) {
      case LIKE:
        conditions.add(quote(column) + " LIKE ?");
        conditionValues.add(value);
        break;
      case GREATER_EQUAL:
        conditions.add(quote(column) + " >= ?");
        conditionValues.add(value);
        break;
      case LESS_EQUAL:
        conditions.add(quote(column) + " <= ?");
        conditionValues.add(value);
        break;
      case IN:
        if (!(value instanceof Collection)) {
          throw new DatabaseException("The IN condition on " + column + " needs a collection of values.");
        }
        Collection<?> values = (Collection<?>) value;
        if (values.isEmpty()) {
          conditions.add("1 = 0");
          break;
        }
        StringBuilder in = new StringBuilder(quote(column)).append(" IN (");
        String separator = "";
        for (Object v : values) {
          in.append(separator).append('?');
          separator = ", ";
          conditionValues.add(v);
        }
        conditions.add(in.append(')').toString());
        break;
      default:
        throw new DatabaseException("Unknown condition operator " + operator + " for " + column);
    }
  }

  /** The SQL order of the rows found, e.g. "workflPfStepId ASC". */
  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }

  /** The greatest number of rows found; 0 for no limit. */
  public void setLimit(int limit) {
    this.limit = limit;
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

  /** Prepares the SELECT of the rows the example and the conditions select, in the order set. */
  public PreparedStatement prepareSelect(Connection con) throws SQLException {
    List<Object> values = new ArrayList<>();
    StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(tableName())).append(where(values));
    if (orderBy != null) {
      sql.append(" ORDER BY ").append(orderBy);
    }
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    bind(stmt, values);
    stmt.setMaxRows(limit);
    return stmt;
  }

  /**
   * Sets the object's non-null columns on the rows that the example selects (its non-null columns
   * and conditions).
   */
  public void update(BusinessObject example, Connection con) throws SQLException, DatabaseException {
    List<String> columns = new ArrayList<>();
    List<Object> values = new ArrayList<>();
    columnValues().forEach((name, value) -> {
      if (value != null) {
        columns.add(quote(name) + " = ?");
        values.add(value);
      }
    });
    if (columns.isEmpty()) {
      throw new DatabaseException("Nothing to update in " + tableName() + ".");
    }
    String sql = "UPDATE " + quote(tableName()) + " SET " + String.join(", ", columns) + example.where(values);
    try (PreparedStatement stmt = con.prepareStatement(sql)) {
      bind(stmt, values);
      stmt.executeUpdate();
    }
  }

  /** " WHERE" and the object's non-null columns and conditions, empty for none; adds their values. */
  private String where(List<Object> values) {
    StringBuilder sql = new StringBuilder();
    String and = " WHERE ";
    for (Map.Entry<String, Object> column : columnValues().entrySet()) {
      if (column.getValue() != null) {
        sql.append(and).append(quote(column.getKey())).append(" = ?");
        values.add(column.getValue());
        and = " AND ";
      }
    }
    for (String condition : conditions) {
      sql.append(and).append(condition);
      and = " AND ";
    }
    values.addAll(conditionValues);
    return sql.toString();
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
