package cdata.jdbc.zohocrm;

import RendaZa.JdbcPreparedStatement;
import RendaZa.JdbcConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ZohoCRMPreparedStatement extends JdbcPreparedStatement implements PreparedStatement {

	/**
	 * Forwards all six arguments to JdbcPreparedStatement in order, unchecked; unlike ZohoCRMStatement, the caller's
	 * resultSetType is passed on.
	 */
	public ZohoCRMPreparedStatement(String sql, JdbcConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException {
		super(sql, conn, resultSetType, resultSetConcurrency, resultSetHoldability, generatedKeys);
	}

}
