package FenviZo;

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
 * Decides which classes a connection's statements, result sets and metadata become.
 */
public abstract class ClassFactory {

  public abstract Statement newStatement(JdbcConnection conn, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException;

  public abstract PreparedStatement newPreparedStatement(String sql, JdbcConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException;

  public abstract ResultSet newResultSet(ResultData data, JdbcConnection conn) throws SQLException;

  public abstract ResultSet newSPResultSet(ResultData data, JdbcConnection conn) throws SQLException;

  public abstract ResultSetMetaData newResultSetMetaData(JdbcConnection conn, ResultColumn[] columns, ColumnSource source) throws SQLException;

  public abstract ParameterMetaData newParameterMetaData(List<StatementParameter> params, ComponentBase connProps) throws SQLException;
}
