package FenviZo;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The next output row given as a list of values plus a name-to-position index (for rows that do
 * not come from a JSON record, such as CSV lines). The context emits it on emitRow.
 */
public class RowWriter {
  private boolean mapColumnsByName;
  private HashMap columnIndex;
  private Vector<Object> rowValues;

  /** With true, values are named through the column index; otherwise by position, "1", "2", ... */
  public void setMapColumnsByName(boolean mapColumnsByName) {
    this.mapColumnsByName = mapColumnsByName;
  }

  /** Name to position (Integer) in the row values; several names may share a position. */
  public void setColumnIndex(HashMap columnIndex) {
    this.columnIndex = columnIndex;
  }

  public void setRowValues(Vector<Object> rowValues) {
    this.rowValues = rowValues;
  }

  /** Moves the pending row values into a record, or returns null when none are pending. */
  JsonRecord takeRow() {
    if (rowValues == null) return null;
    JsonRecord row = new JsonRecord();
    if (mapColumnsByName && columnIndex != null) {
      JsonRecord layout = new JsonRecord(new HashMap<String, Integer>());
      for (Object e : columnIndex.entrySet()) {
        Map.Entry entry = (Map.Entry) e;
        layout.getColumnIndexes().put(String.valueOf(entry.getKey()), ((Number) entry.getValue()).intValue());
      }
      for (Map.Entry<String, Integer> e : layout.sortedColumns()) {
        int position = e.getValue();
        row.set(e.getKey(), position < rowValues.size() ? JsonRecord.asText(rowValues.get(position)) : null);
      }
    } else {
      for (int i = 0; i < rowValues.size(); i++) row.set(String.valueOf(i + 1), JsonRecord.asText(rowValues.get(i)));
    }
    rowValues = null;
    return row;
  }
}
