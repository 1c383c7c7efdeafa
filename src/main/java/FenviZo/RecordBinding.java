package FenviZo;

/**
 * Pairs the columns written by INSERT/UPSERT/UPDATE ... SELECT with the columns of the source
 * SELECT's rows, by position: target column i takes source column i.
 */
public class RecordBinding {

  /** The written columns, in statement order. */
  public String[] targetColumns;
  /** The result column feeding each written column. */
  public String[] sourceColumns;
  /** The 1-based position in the rows of each written column's source, for RecordSet.getString. */
  public int[] columnIndexes;

  /**
   * Binds targetColumns to the columns of rows, the result of the SELECT whose select list is
   * sourceColumns. Unless the select list has a star, it must have one column per written column.
   */
  public RecordBinding(RecordSet rows, ExprList<ExprNode> sourceColumns, ExprList<ExprNode> targetColumns)
      throws ApiException {
    String[] resultColumns = rows.getColumnNames();
    boolean star = false;
    for (ExprNode column : sourceColumns) {
      star |= column instanceof AllColumns;
    }
    int count = targetColumns.size();
    if ((!star && sourceColumns.size() != count) || resultColumns.length < count) {
      throw ApiErrors.create(393220, ErrorCategory.SQL, "The statement writes {0} columns but its SELECT gives {1}.",
          count, star ? resultColumns.length : sourceColumns.size());
    }
    this.targetColumns = new String[count];
    this.sourceColumns = new String[count];
    this.columnIndexes = new int[count];
    for (int i = 0; i < count; i++) {
      this.targetColumns[i] = targetColumns.get(i).getName();
      this.sourceColumns[i] = resultColumns[i];
      this.columnIndexes[i] = i + 1;
    }
  }
}
