package FenviZo;

import java.util.ArrayList;

/**
 * The write requests of one group of rows (rows sharing a parent value, see the module option
 * other:splitBulkPostBodyBy): the group's URL and its JSON bodies of at most batchSize rows each.
 * The row being written goes into the current body at {@link #getRowIndex()}.
 */
public class WriteBatch {

  private final String url;
  private final int batchSize;
  private final JsonBodyBuilder builder = new JsonBodyBuilder();
  private final ArrayList<String> bodies = new ArrayList<String>();
  private ArrayList<ConditionInfo> columns = new ArrayList<ConditionInfo>();
  private int rowIndex;

  public WriteBatch(String url, int batchSize) {
    this.url = url;
    this.batchSize = batchSize;
  }

  public String getUrl() {
    return url;
  }

  /** The body being filled. */
  public JsonBodyBuilder getBuilder() {
    return builder;
  }

  /** The columns and values of the row being written. */
  public ArrayList<ConditionInfo> getColumns() {
    return columns;
  }

  public void setColumns(ArrayList<ConditionInfo> columns) {
    this.columns = columns;
  }

  /** Position of the row being written within the current body. */
  public int getRowIndex() {
    return rowIndex;
  }

  /** Moves to the next row; once the current body holds batchSize rows, a new body is started. */
  public void nextRow() {
    rowIndex++;
    if (batchSize > 0 && rowIndex >= batchSize) {
      String body = builder.toString();
      if (!body.isEmpty()) {
        bodies.add(body);
      }
      builder.clear();
      rowIndex = 0;
    }
  }

  /** The finished bodies followed by the current one, if it holds anything. */
  public ArrayList<String> getBodies() {
    ArrayList<String> all = new ArrayList<String>(bodies);
    String current = builder.toString();
    if (!current.isEmpty()) {
      all.add(current);
    }
    return all;
  }
}
