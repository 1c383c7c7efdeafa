/*
 * Holds one ORDER BY column and direction; toString quotes the name through ExprNode.quoteName and
 * always writes ASC or DESC, treating any direction but Desc, null included, as ASC.
 */
package FenviZo;

/**
 * One ORDER BY item: a column and its direction.
 */
public class SortItem {

  private final String columnName;
  private final SortDirection direction;

  public SortItem(String columnName, SortDirection direction) {
    this.columnName = columnName;
    this.direction = direction;
  }

  public String getColumnName() {
    return columnName;
  }

  public SortDirection getDirection() {
    return direction;
  }

  @Override
  public String toString() {
    return ExprNode.quoteName(columnName) + (direction == SortDirection.Desc ? " DESC" : " ASC");
  }
}
