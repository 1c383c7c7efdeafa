package FenviZo;

import java.util.List;

/**
 * The model of one parsed statement as the handlers read it: the table, the columns, the WHERE
 * condition and, for writes fed by a query, the source SELECT. A SELECT or GETDELETED is the
 * subclass ExtendedCriteria. For EXEC the table name is the procedure's name and the columns are its
 * inputs (ColumnExpr name = value).
 */
public class QueryCriteria {

  private final String tableName;
  private final ExprList<ExprNode> columns;
  private Criterion whereCondition;
  private ExtendedCriteria source;
  private List<ExprList<ExprNode>> rows;

  QueryCriteria(String tableName, ExprList<ExprNode> columns) {
    this.tableName = tableName;
    this.columns = columns;
  }

  /** The table (e.g. "Leads" or "Leads#TEMP"); the procedure for EXEC; null for a SELECT without FROM. */
  public String getTableName() {
    return tableName;
  }

  /**
   * SELECT: the select-list expressions (AllColumns for *). INSERT, UPSERT, UPDATE, EXEC: one
   * ColumnExpr per written column or input, with its value (the first row for a multi-row INSERT).
   */
  public ExprList<ExprNode> getColumns() {
    return columns;
  }

  /** The WHERE condition, or null. */
  public Criterion getWhereCondition() {
    return whereCondition;
  }

  void setWhereCondition(Criterion whereCondition) {
    this.whereCondition = whereCondition;
  }

  /**
   * The SELECT that supplies the rows of INSERT/UPSERT ... SELECT and UPDATE t (cols) SELECT, or the
   * ids of DELETE ... WHERE Id IN (SELECT ...); null otherwise.
   */
  public ExtendedCriteria getSource() {
    return source;
  }

  void setSource(ExtendedCriteria source) {
    this.source = source;
  }

  /** INSERT/UPSERT ... VALUES (...), (...): one list of ColumnExpr per row; getColumns() is the first. */
  public List<ExprList<ExprNode>> getRows() {
    return rows;
  }

  void setRows(List<ExprList<ExprNode>> rows) {
    this.rows = rows;
  }
}
