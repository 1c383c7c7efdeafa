package RendaZa;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.util.Calendar;
import FenviZo.QueryStatement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the driver's prepared statements: the SQL is kept with its parameter values, which
 * are handed to the engine on each execution.
 */
public class JdbcPreparedStatement extends JdbcStatement implements PreparedStatement {

  protected final String sql;
  protected final List<StatementParameter> parameters = new ArrayList<StatementParameter>();

  public JdbcPreparedStatement(String sql, JdbcConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException {
    super(conn, resultSetType, resultSetConcurrency, resultSetHoldability, generatedKeys);
    this.sql = sql;
    statement = QueryStatement.parse(sql).build();
  }

  private void set(int index, Object value, int sqlType) throws SQLException {
    checkOpen();
    if (index < 1) throw new SQLException("Parameter index out of range: " + index);
    while (parameters.size() < index) parameters.add(new StatementParameter(String.valueOf(parameters.size() + 1), null, Types.NULL));
    parameters.set(index - 1, new StatementParameter(String.valueOf(index), value, value == null ? Types.NULL : sqlType));
  }

  @Override
  public ResultSet executeQuery() throws SQLException {
    if (!run(sql, parameters)) throw new SQLException("The statement did not return a result set.");
    return resultSet;
  }

  @Override
  public int executeUpdate() throws SQLException {
    run(sql, parameters);
    return Math.max(updateCount, 0);
  }

  @Override
  public boolean execute() throws SQLException {
    return run(sql, parameters);
  }

  @Override
  public void clearParameters() throws SQLException {
    parameters.clear();
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    return conn.getFactory().newParameterMetaData(parameters, conn.settings);
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    return resultSet == null ? null : resultSet.getMetaData();
  }

  @Override
  public void setNull(int index, int sqlType) throws SQLException {
    set(index, null, sqlType);
  }

  @Override
  public void setBoolean(int index, boolean x) throws SQLException {
    set(index, x, Types.BOOLEAN);
  }

  @Override
  public void setByte(int index, byte x) throws SQLException {
    set(index, (int)x, Types.INTEGER);
  }

  @Override
  public void setShort(int index, short x) throws SQLException {
    set(index, (int)x, Types.INTEGER);
  }

  @Override
  public void setInt(int index, int x) throws SQLException {
    set(index, x, Types.INTEGER);
  }

  @Override
  public void setLong(int index, long x) throws SQLException {
    set(index, x, Types.BIGINT);
  }

  @Override
  public void setFloat(int index, float x) throws SQLException {
    set(index, (double)x, Types.DOUBLE);
  }

  @Override
  public void setDouble(int index, double x) throws SQLException {
    set(index, x, Types.DOUBLE);
  }

  @Override
  public void setBigDecimal(int index, BigDecimal x) throws SQLException {
    set(index, x, Types.DECIMAL);
  }

  @Override
  public void setString(int index, String x) throws SQLException {
    set(index, x, Types.VARCHAR);
  }

  @Override
  public void setBytes(int index, byte[] x) throws SQLException {
    set(index, x, Types.VARBINARY);
  }

  @Override
  public void setDate(int index, Date x) throws SQLException {
    set(index, x, Types.DATE);
  }

  @Override
  public void setTime(int index, Time x) throws SQLException {
    set(index, x, Types.TIME);
  }

  @Override
  public void setTimestamp(int index, Timestamp x) throws SQLException {
    set(index, x, Types.TIMESTAMP);
  }

  @Override
  public void setObject(int index, Object x, int targetSqlType) throws SQLException {
    set(index, x, targetSqlType);
  }

  @Override
  public void setObject(int index, Object x) throws SQLException {
    set(index, x, x instanceof Number ? Types.NUMERIC : x instanceof Boolean ? Types.BOOLEAN
        : x instanceof java.util.Date ? Types.TIMESTAMP : Types.VARCHAR);
  }
  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void addBatch() throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setRef(int parameterIndex, Ref x) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setClob(int parameterIndex, Clob x) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setArray(int parameterIndex, Array x) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setURL(int parameterIndex, URL x) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setNString(int parameterIndex, String value) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setNClob(int parameterIndex, NClob value) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    throw JdbcConnection.unsupported();
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    throw JdbcConnection.unsupported();
  }
}
