package cdata.jdbc.zohocrm;

import FenviZo.ComponentBase;
import RendaZa.JdbcParameterMetaData;
import RendaZa.StatementParameter;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Adds no behaviour of its own; every ParameterMetaData method is inherited from JdbcParameterMetaData.
 */
public class ZohoCRMPreparedParameterMetaData extends JdbcParameterMetaData implements ParameterMetaData {

	/**
	 * Passes the parameter list and connection properties to JdbcParameterMetaData unchanged.
	 */
	public ZohoCRMPreparedParameterMetaData(List<StatementParameter> params, ComponentBase connProps) throws SQLException {
		super(params, connProps);
	}

}
