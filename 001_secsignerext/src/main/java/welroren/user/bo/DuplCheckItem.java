package welroren.user.bo;

/**
 * A profile field that the duplicate check of an organisation compares (table DuplCheckItem).
 */
public class DuplCheckItem {

  private Long duplCheckConfId;
  private String columnName;
  private Boolean ignoreNullValues;

  public Long getDuplCheckConfId() {
    return duplCheckConfId;
  }

  public void setDuplCheckConfId(Long duplCheckConfId) {
    this.duplCheckConfId = duplCheckConfId;
  }

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public Boolean getIgnoreNullValues() {
    return ignoreNullValues;
  }

  public void setIgnoreNullValues(Boolean ignoreNullValues) {
    this.ignoreNullValues = ignoreNullValues;
  }
}
