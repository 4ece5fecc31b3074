package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a CSV file under the names of its header line.
 */
public class CsvData {

  private final List<String> columns;
  private final List<List<String>> rows;

  public CsvData(List<String> columns, List<List<String>> rows) {
    this.columns = columns;
    this.rows = rows;
  }

  public int getRowCount() {
    return rows.size();
  }

  /** The rows by the value of their first column, each a map of column name to value. */
  public Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    for (List<String> row : rows) {
      Map<String, String> values = new LinkedHashMap<>();
      for (int i = 0; i < columns.size(); i++) {
        values.put(columns.get(i), i < row.size() ? row.get(i) : "");
      }
      map.put(row.get(0), values);
    }
    return map;
  }
}
