package cdata.jdbc.zohocrm;

import RendaZa.aic;
import RendaZa.uhc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ZohoCRMPreparedStatement extends aic implements PreparedStatement {

	/**
	 * Forwards all six arguments to aic in order, unchecked; unlike ZohoCRMStatement, the caller's
	 * resultSetType is passed on.
	 */
	public ZohoCRMPreparedStatement(String sql, uhc conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int generatedKeys) throws SQLException {
		super(sql, conn, resultSetType, resultSetConcurrency, resultSetHoldability, generatedKeys);
	}

}
