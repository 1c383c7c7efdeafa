package FenviZo;

/**
 * The star of SELECT * or COUNT(*): every column of the table.
 */
public class AllColumns extends ExprNode {

  @Override
  public String getName() {
    return "*";
  }

  @Override
  public String toString() {
    return "*";
  }
}
