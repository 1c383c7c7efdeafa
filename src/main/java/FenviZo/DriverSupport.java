package FenviZo;

import RendaZa.JdbcConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Glue between the driver, its connections and their statements.
 */
public final class DriverSupport {

  private DriverSupport() {
  }

  /** The connection string of a URL is the text after its prefix. */
  public static String readConfigText(String configName) {
    return configName == null ? "" : configName;
  }

  /** The component that runs a connection: its settings, log and engine. */
  public static Object createHandler(Connection c) {
    return ((JdbcConnection)c).getSettings();
  }

  public static SQLException toSqlException(Exception e) {
    if (e instanceof SQLException) return (SQLException)e;
    return new SQLException(PropertyHelper.errorMessage(e), e);
  }

  /** The driver's own statement behind a JDBC statement, or null for a foreign one. */
  public static Object unwrap(Statement statement) {
    return statement instanceof StatementProxy ? statement : null;
  }
}
