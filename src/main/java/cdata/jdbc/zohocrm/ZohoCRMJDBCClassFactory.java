package cdata.jdbc.zohocrm;

import FenviZo.ClassFactory;
import FenviZo.ComponentBase;
import RendaZa.stb;
import RendaZa.tob;
import RendaZa.uhc;
import RendaZa.ymb;
import RendaZa.zpb;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Makes the ZohoCRM statement, result set and metadata classes. It lives in this package because
 * their constructors are package-private.
 */
public class ZohoCRMJDBCClassFactory extends ClassFactory {

  public ZohoCRMJDBCClassFactory() {
  }

  @Override
  public Statement newStatement(uhc conn, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException {
    return new ZohoCRMStatement(conn, resultSetConcurrency, resultSetHoldability, generatedKeys);
  }

  @Override
  public PreparedStatement newPreparedStatement(String sql, uhc conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException {
    return new ZohoCRMPreparedStatement(sql, conn, resultSetType, resultSetConcurrency, resultSetHoldability, generatedKeys);
  }

  @Override
  public ResultSet newResultSet(tob data, uhc conn) throws SQLException {
    return new ZohoCRMResultSet(data, conn);
  }

  @Override
  public ResultSet newSPResultSet(tob data, uhc conn) throws SQLException {
    return new ZohoCRMSPResultSet(data, conn);
  }

  @Override
  public ResultSetMetaData newResultSetMetaData(uhc conn, ymb[] columns, stb wrapper) throws SQLException {
    return new ZohoCRMResultSetMetaData(conn, columns, wrapper);
  }

  @Override
  public ParameterMetaData newParameterMetaData(List<zpb> params, ComponentBase connProps) throws SQLException {
    return new ZohoCRMPreparedParameterMetaData(params, connProps);
  }
}
