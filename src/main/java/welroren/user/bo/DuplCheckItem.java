package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A profile field that the duplicate check of an organisation compares (table DuplCheckItem).
 */
public class DuplCheckItem extends BusinessObject {

  private Long duplCheckConfId;
  private String columnName;
  private Boolean ignoreNullValues;

  /** Table DuplCheckItem has no id column. */
  @Override
  public String idColumn() {
    return null;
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
