/*
 * Holds one AND/OR node of a condition tree whose two sides are themselves any Criterion, so
 * conditions nest to any depth.
 */
package FenviZo;

/**
 * Two conditions joined by AND or OR.
 */
public class CompositeCriterion extends Criterion {

  private final Criterion left;
  private final LogicalOperator operator;
  private final Criterion right;

  public CompositeCriterion(Criterion left, LogicalOperator operator, Criterion right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Criterion getLeft() {
    return left;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public Criterion getRight() {
    return right;
  }

  @Override
  public String toString() {
    // Each node adds its own parentheses, so nested trees print unambiguously; any operator other
    // than And prints as OR.
    return "(" + left + (operator == LogicalOperator.And ? " AND " : " OR ") + right + ")";
  }
}
