/*
 * Wraps ResultData for a JdbcConnection as a JDBC ResultSet, adding nothing to JdbcResultSet.
 */
package cdata.jdbc.zohocrm;

import RendaZa.JdbcResultSet;
import RendaZa.ResultData;
import RendaZa.JdbcConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ZohoCRMResultSet extends JdbcResultSet implements ResultSet {

  /**
   * Package-private, so only this package builds it.
   */
  ZohoCRMResultSet(ResultData data, JdbcConnection conn) throws SQLException {
    super(data, conn);
  }

}
