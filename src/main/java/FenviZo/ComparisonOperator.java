package FenviZo;

/**
 * The operator of a SimpleCriterion. The parser makes EQUAL to IS_NOT; CONTAINS, CUSTOM, TRUE and
 * FALSE name operators found in the CRM's field metadata.
 */
public enum ComparisonOperator {
  EQUAL, NOT_EQUAL, SMALLER, SMALLER_EQUAL, BIGGER, BIGGER_EQUAL, LIKE, IN, NOT_IN, IS, IS_NOT, CONTAINS, CUSTOM, TRUE, FALSE
}
