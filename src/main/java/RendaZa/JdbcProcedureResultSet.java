package RendaZa;

import java.sql.SQLException;

/**
 * The result set of a stored procedure: rows are read as in any result set.
 */
public class JdbcProcedureResultSet extends JdbcResultSet {

  public JdbcProcedureResultSet(ResultData data, JdbcConnection conn) throws SQLException {
    super(data, conn);
  }
}
