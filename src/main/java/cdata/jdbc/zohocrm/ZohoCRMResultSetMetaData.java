package cdata.jdbc.zohocrm;

import RendaZa.cic;
import RendaZa.stb;
import RendaZa.uhc;
import RendaZa.ymb;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ZohoCRMResultSetMetaData extends cic implements ResultSetMetaData {

  /**
   * Package-private; columns and wrapper go to cic as given, with no copy made here.
   */
  ZohoCRMResultSetMetaData(uhc conn, ymb[] columns, stb wrapper) throws SQLException {
    super(conn, columns, wrapper);
  }
  
}
