package FenviZo;

/**
 * A JDBC statement of this driver, seen through the SQL statement it holds (null before one is
 * parsed).
 */
public interface StatementProxy {
  QueryStatement getStatement();
}
