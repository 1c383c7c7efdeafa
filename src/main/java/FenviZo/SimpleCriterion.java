package FenviZo;

/**
 * One comparison: left operator right (=, <>, <, <=, >, >=, LIKE, IS [NOT] NULL), or left [NOT] IN
 * (values). A literal written on the left of a column is moved to the right. For IS/IS_NOT the right
 * is the NULL literal; for IN/NOT_IN the right is null and getValues() gives the list.
 */
public class SimpleCriterion extends Criterion {

  private final ExprNode left;
  private final ComparisonOperator operator;
  private final ExprNode right;
  private final ExprList<ExprNode> values;

  public SimpleCriterion(ExprNode left, ComparisonOperator operator, ExprNode right) {
    this(left, operator, right, null);
  }

  SimpleCriterion(ExprNode left, ComparisonOperator operator, ExprNode right, ExprList<ExprNode> values) {
    this.left = left;
    this.operator = operator;
    this.right = right;
    this.values = values;
  }

  public ExprNode getLeft() {
    return left;
  }

  public ComparisonOperator getOperator() {
    return operator;
  }

  public ExprNode getRight() {
    return right;
  }

  /** The values of an IN / NOT IN list; null for other operators. */
  public ExprList<ExprNode> getValues() {
    return values;
  }

  /**
   * The operator as written in CRM operator lists and COQL: = != < <= > >= LIKE IN NOT_IN IS
   * IS_NOT (CONTAINS, CUSTOM, TRUE, FALSE give their names).
   */
  public static String operatorSymbol(ComparisonOperator operator) {
    switch (operator) {
      case EQUAL: return "=";
      case NOT_EQUAL: return "!=";
      case SMALLER: return "<";
      case SMALLER_EQUAL: return "<=";
      case BIGGER: return ">";
      case BIGGER_EQUAL: return ">=";
      default: return operator.name();
    }
  }

  /** The same comparison with its operator negated; LIKE cannot be and gives null. */
  SimpleCriterion negate() {
    ComparisonOperator op;
    switch (operator) {
      case EQUAL: op = ComparisonOperator.NOT_EQUAL; break;
      case NOT_EQUAL: op = ComparisonOperator.EQUAL; break;
      case SMALLER: op = ComparisonOperator.BIGGER_EQUAL; break;
      case SMALLER_EQUAL: op = ComparisonOperator.BIGGER; break;
      case BIGGER: op = ComparisonOperator.SMALLER_EQUAL; break;
      case BIGGER_EQUAL: op = ComparisonOperator.SMALLER; break;
      case IN: op = ComparisonOperator.NOT_IN; break;
      case NOT_IN: op = ComparisonOperator.IN; break;
      case IS: op = ComparisonOperator.IS_NOT; break;
      case IS_NOT: op = ComparisonOperator.IS; break;
      default: return null;
    }
    return new SimpleCriterion(left, op, right, values);
  }

  @Override
  public String toString() {
    switch (operator) {
      case IN: case NOT_IN:
        StringBuilder sb = new StringBuilder().append(left).append(operator == ComparisonOperator.IN ? " IN (" : " NOT IN (");
        for (int i = 0; i < values.size(); i++) {
          if (i > 0) sb.append(", ");
          sb.append(values.get(i));
        }
        return sb.append(')').toString();
      case IS: return left + " IS NULL";
      case IS_NOT: return left + " IS NOT NULL";
      case NOT_EQUAL: return left + " <> " + right;
      default: return left + " " + operatorSymbol(operator) + " " + right;
    }
  }
}
