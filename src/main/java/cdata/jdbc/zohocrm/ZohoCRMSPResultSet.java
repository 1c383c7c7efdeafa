/*
 * Exposes procedure ResultData as a JDBC ResultSet through JdbcProcedureResultSet, adding no
 * behaviour beyond its package-private constructor.
 */
package cdata.jdbc.zohocrm;

import RendaZa.JdbcProcedureResultSet;
import RendaZa.ResultData;
import RendaZa.JdbcConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ZohoCRMSPResultSet extends JdbcProcedureResultSet implements ResultSet {

  /**
   * Package-private; built like ZohoCRMResultSet, but on JdbcProcedureResultSet.
   */
  ZohoCRMSPResultSet(ResultData data, JdbcConnection conn) throws SQLException {
    // Data and connection go to the superclass unchanged.
    super(data, conn);
  }

}
