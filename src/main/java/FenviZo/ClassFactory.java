package FenviZo;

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
 * Decides which classes a connection's statements, result sets and metadata become.
 */
public abstract class ClassFactory {

  public abstract Statement newStatement(uhc conn, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException;

  public abstract PreparedStatement newPreparedStatement(String sql, uhc conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException;

  public abstract ResultSet newResultSet(tob data, uhc conn) throws SQLException;

  public abstract ResultSet newSPResultSet(tob data, uhc conn) throws SQLException;

  public abstract ResultSetMetaData newResultSetMetaData(uhc conn, ymb[] columns, stb wrapper) throws SQLException;

  public abstract ParameterMetaData newParameterMetaData(List<zpb> params, ComponentBase connProps) throws SQLException;
}
