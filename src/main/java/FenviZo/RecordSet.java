package FenviZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of text values with named columns, read forward with {@link #next()}, like a small
 * ResultSet: the rows of a source SELECT or of a temporary table. Column numbers start at 1.
 */
public class RecordSet {

  private final String[] columnNames;
  private final List<String[]> rows;
  private int position = -1;

  public RecordSet(String[] columnNames, List<String[]> rows) {
    this.columnNames = columnNames.clone();
    this.rows = new ArrayList<String[]>(rows);
  }

  /** Moves to the next row; false once the rows are used up. */
  public boolean next() {
    if (position < rows.size()) {
      position++;
    }
    return position < rows.size();
  }

  /** The value of a column (1-based) in the current row; null for SQL NULL. */
  public String getString(int column) {
    if (position < 0 || position >= rows.size()) {
      throw new IllegalStateException("No current row.");
    }
    if (column < 1 || column > columnNames.length) {
      throw new IndexOutOfBoundsException("No column " + column + ".");
    }
    String[] row = rows.get(position);
    return column <= row.length ? row[column - 1] : null;
  }

  /** The 1-based number of the column of that name, ignoring case. */
  public int findColumn(String name) {
    for (int i = 0; i < columnNames.length; i++) {
      if (columnNames[i].equalsIgnoreCase(name)) {
        return i + 1;
      }
    }
    throw new IllegalArgumentException("Column '" + name + "' is not in the result.");
  }

  public String[] getColumnNames() {
    return columnNames.clone();
  }
}
