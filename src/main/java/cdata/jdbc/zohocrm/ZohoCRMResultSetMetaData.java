package cdata.jdbc.zohocrm;

import RendaZa.JdbcResultSetMetaData;
import RendaZa.ColumnSource;
import RendaZa.JdbcConnection;
import RendaZa.ResultColumn;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ZohoCRMResultSetMetaData extends JdbcResultSetMetaData implements ResultSetMetaData {

  /**
   * Package-private; columns and source go to JdbcResultSetMetaData as given, with no copy made here.
   */
  ZohoCRMResultSetMetaData(JdbcConnection conn, ResultColumn[] columns, ColumnSource source) throws SQLException {
    super(conn, columns, source);
  }
  
}
