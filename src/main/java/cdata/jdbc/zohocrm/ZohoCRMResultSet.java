package cdata.jdbc.zohocrm;

import RendaZa.bic;
import RendaZa.tob;
import RendaZa.uhc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ZohoCRMResultSet extends bic implements ResultSet {

  /**
   * Package-private, so only code in this package can construct one.
   */
  ZohoCRMResultSet(tob data, uhc conn) throws SQLException {
    super(data, conn);
  }

}
