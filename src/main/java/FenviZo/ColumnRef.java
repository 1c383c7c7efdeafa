package FenviZo;

/**
 * A column named in the SQL. A table qualifier ("t.Name") is dropped; the name is the column's.
 */
public class ColumnRef extends ExprNode {

  private final String name;

  public ColumnRef(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return quoteName(name);
  }
}
