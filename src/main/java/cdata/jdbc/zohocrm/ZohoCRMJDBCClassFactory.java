package cdata.jdbc.zohocrm;

import FenviZo.ClassFactory;
import FenviZo.ComponentBase;
import RendaZa.ColumnSource;
import RendaZa.ResultData;
import RendaZa.JdbcConnection;
import RendaZa.ResultColumn;
import RendaZa.StatementParameter;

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
  public Statement newStatement(JdbcConnection conn, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException {
    return new ZohoCRMStatement(conn, resultSetConcurrency, resultSetHoldability, generatedKeys);
  }

  @Override
  public PreparedStatement newPreparedStatement(String sql, JdbcConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException {
    return new ZohoCRMPreparedStatement(sql, conn, resultSetType, resultSetConcurrency, resultSetHoldability, generatedKeys);
  }

  @Override
  public ResultSet newResultSet(ResultData data, JdbcConnection conn) throws SQLException {
    return new ZohoCRMResultSet(data, conn);
  }

  @Override
  public ResultSet newSPResultSet(ResultData data, JdbcConnection conn) throws SQLException {
    return new ZohoCRMSPResultSet(data, conn);
  }

  @Override
  public ResultSetMetaData newResultSetMetaData(JdbcConnection conn, ResultColumn[] columns, ColumnSource source) throws SQLException {
    return new ZohoCRMResultSetMetaData(conn, columns, source);
  }

  @Override
  public ParameterMetaData newParameterMetaData(List<StatementParameter> params, ComponentBase connProps) throws SQLException {
    return new ZohoCRMPreparedParameterMetaData(params, connProps);
  }
}
