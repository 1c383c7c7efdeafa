package FenviZo;

/**
 * The model of a SELECT (and of GETDELETED, which selects *): besides the table, columns and WHERE
 * of QueryCriteria it has ORDER BY, LIMIT and OFFSET.
 */
public class ExtendedCriteria extends QueryCriteria {

  private final ExprList<SortItem> orderBy = new ExprList<SortItem>();
  private ExprNode limit;
  private ExprNode offset;

  ExtendedCriteria(String tableName, ExprList<ExprNode> columns) {
    super(tableName, columns);
  }

  /** The ORDER BY items; empty when there is none. */
  public ExprList<SortItem> getOrderBy() {
    return orderBy;
  }

  /** The LIMIT value expression (a FieldRef; getExpression().evaluateInt(def) gives the count), or null. */
  public ExprNode getLimit() {
    return limit;
  }

  void setLimit(ExprNode limit) {
    this.limit = limit;
  }

  /** The OFFSET value expression, or null when there is no OFFSET. */
  public ExprNode getOffsetClause() {
    return offset;
  }

  void setOffsetClause(ExprNode offset) {
    this.offset = offset;
  }

  /** The OFFSET as a number; 0 without OFFSET. */
  public int getOffsetValue() {
    return offset == null ? 0 : offset.evaluateInt(0);
  }

  /** The SELECT as SQL text this parser reads again, with bound parameters written as literals. */
  public String getQueryText() {
    StringBuilder sb = new StringBuilder("SELECT ");
    ExprList<ExprNode> columns = getColumns();
    for (int i = 0; i < columns.size(); i++) {
      ExprNode column = columns.get(i);
      if (i > 0) sb.append(", ");
      sb.append(column);
      if (!(column instanceof AllColumns) && !column.getAlias().equals(column.getName())) {
        sb.append(" AS ").append(ExprNode.quoteName(column.getAlias()));
      }
    }
    if (getTableName() != null) sb.append(" FROM ").append(ExprNode.quoteName(getTableName()));
    if (getWhereCondition() != null) sb.append(" WHERE ").append(getWhereCondition());
    for (int i = 0; i < orderBy.size(); i++) {
      sb.append(i == 0 ? " ORDER BY " : ", ").append(orderBy.get(i));
    }
    if (limit != null) sb.append(" LIMIT ").append(limit);
    if (offset != null) sb.append(" OFFSET ").append(offset);
    return sb.toString();
  }

  @Override
  public String toString() {
    return getQueryText();
  }
}
