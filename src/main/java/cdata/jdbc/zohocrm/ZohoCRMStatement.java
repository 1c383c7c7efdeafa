/*
 * Plain-SQL statement over JdbcStatement whose result-set type the caller cannot choose;
 * getResultSetType always reports forward-only.
 */
package cdata.jdbc.zohocrm;

import RendaZa.JdbcStatement;
import RendaZa.JdbcConnection;

import java.sql.SQLException;
import java.sql.Statement;

public class ZohoCRMStatement extends JdbcStatement implements Statement {

  public ZohoCRMStatement(JdbcConnection conn, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException {
    // A fixed 2 fills the result-set type slot.
    super(conn, 2, resultSetConcurrency, resultSetHoldability, generatedKeys);
  }

  @Override
  public int getResultSetType() throws SQLException {
    return java.sql.ResultSet.TYPE_FORWARD_ONLY;
  }

}
