package FenviZo;

/**
 * What a handler reads from the context key "query": the kind of statement and its model.
 */
public class QueryInfo {

  private final SqlOperation operation;
  private final QueryCriteria statement;

  public QueryInfo(SqlOperation operation, QueryCriteria statement) {
    this.operation = operation;
    this.statement = statement;
  }

  /**
   * True when there is no CRM table for a handler to read: a SELECT without FROM, or EXEC (the
   * procedure name and inputs are still in getStatement()).
   */
  public boolean isEmpty() {
    return statement == null || operation == SqlOperation.EXEC || statement.getTableName() == null;
  }

  public SqlOperation getOperation() {
    return operation;
  }

  /** The statement model; an ExtendedCriteria for SELECT and GETDELETED. */
  public QueryCriteria getStatement() {
    return statement;
  }
}
