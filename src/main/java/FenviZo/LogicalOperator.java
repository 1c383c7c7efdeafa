package FenviZo;

/**
 * The connector of a CompositeCriterion.
 */
public enum LogicalOperator {
  And, Or
}
