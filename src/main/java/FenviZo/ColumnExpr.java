package FenviZo;

/**
 * A written column with its value: an INSERT/UPSERT column with the matching VALUES item, an
 * UPDATE SET pair, or an EXEC input (name = value). The value is a FieldRef; for INSERT ... SELECT
 * and UPDATE (...) SELECT there is none and getExpression() gives null.
 */
public class ColumnExpr extends ExprNode {

  private final String name;
  private FieldRef value;

  public ColumnExpr(String name, FieldRef value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public ExprNode getExpression() {
    return value;
  }

  @Override
  public boolean isNullValue() {
    return value == null || value.isNullValue();
  }

  @Override
  public FieldRef evaluate() {
    if (value == null) throw new IllegalStateException("The column " + name + " has no value.");
    return value;
  }

  @Override
  public String toString() {
    return value == null ? quoteName(name) : quoteName(name) + " = " + value;
  }
}
