package cdata.jdbc.zohocrm;

import RendaZa.eic;
import RendaZa.uhc;

import java.sql.SQLException;
import java.sql.Statement;

public class ZohoCRMStatement extends eic implements Statement {

  public ZohoCRMStatement(uhc conn, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException {
    // The second argument is fixed at 2, since this constructor takes no result-set type.
    super(conn, 2, resultSetConcurrency, resultSetHoldability, generatedKeys);
  }

  /**
   * Always reports forward-only, whatever the superclass was given.
   */
  @Override
  public int getResultSetType() throws SQLException {
    return java.sql.ResultSet.TYPE_FORWARD_ONLY;
  }

}
