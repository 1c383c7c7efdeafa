package FenviZo;

/**
 * A value expression of the query model: a column (ColumnRef), a literal or bound parameter
 * (FieldRef), a function call (FunctionCall), the star (AllColumns) or a written column with its
 * value (ColumnExpr). toString() gives the expression as SQL text.
 */
public abstract class ExprNode {

  private String alias;

  /** The column, function or procedure-input name; the value text for a literal. */
  public abstract String getName();

  /** The select-list label: the alias written in the SQL, else the default label (the name). */
  public String getAlias() {
    return alias != null ? alias : getName();
  }

  void setAlias(String alias) {
    this.alias = alias;
  }

  /** The column this expression names. */
  public String getColumnName() {
    return getName();
  }

  /** The expression giving this node's value: the assigned value of a ColumnExpr, else the node itself. */
  public ExprNode getExpression() {
    return this;
  }

  /** True when the value is the NULL literal (or a parameter bound to null). */
  public boolean isNullValue() {
    return false;
  }

  /**
   * The constant value of the expression. Only literals and bound parameters have one; any other
   * expression throws IllegalStateException.
   */
  public FieldRef evaluate() {
    ExprNode value = getExpression();
    if (value != this) return value.evaluate();
    throw new IllegalStateException("The expression " + this + " has no constant value.");
  }

  /** The constant value as an int, or def when it is null. */
  public int evaluateInt(int def) {
    Object value = evaluate().getValue();
    if (value == null) return def;
    if (value instanceof Number) return ((Number)value).intValue();
    return Integer.parseInt(value.toString().trim());
  }

  /** A name as a bracket-quoted SQL identifier. */
  static String quoteName(String name) {
    return "[" + name.replace("]", "]]") + "]";
  }
}
