package cdata.jdbc.zohocrm;

import FenviZo.ComponentBase;
import RendaZa.zhc;
import RendaZa.zpb;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Adds no behaviour of its own; every ParameterMetaData method is inherited from zhc.
 */
public class ZohoCRMPreparedParameterMetaData extends zhc implements ParameterMetaData {

	/**
	 * Passes the parameter list and connection properties to zhc unchanged.
	 */
	public ZohoCRMPreparedParameterMetaData(List<zpb> params, ComponentBase connProps) throws SQLException {
		super(params, connProps);
	}

}
