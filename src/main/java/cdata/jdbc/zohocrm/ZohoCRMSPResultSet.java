package cdata.jdbc.zohocrm;

import RendaZa.dic;
import RendaZa.tob;
import RendaZa.uhc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ZohoCRMSPResultSet extends dic implements ResultSet {

  /**
   * Package-private; built like ZohoCRMResultSet, but on dic.
   */
  ZohoCRMSPResultSet(tob data, uhc conn) throws SQLException {
    super(data, conn);
  }

}
