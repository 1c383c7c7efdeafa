package RendaZa;

import java.sql.SQLException;

/**
 * The result set of a stored procedure: rows are read as in any result set.
 */
public class dic extends bic {

  public dic(tob data, uhc conn) throws SQLException {
    super(data, conn);
  }
}
