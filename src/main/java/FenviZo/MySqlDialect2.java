/*
 * MySQL dialect that supplies the driver class, a shared type mapper, backtick quoting, a 4.1.0
 * minimum version and an INSERT ... ON DUPLICATE KEY UPDATE upsert; it reports TOP and upsert as
 * supported and value lists as not supported.
 */
package FenviZo;

import java.util.List;

class MySqlDialect2 extends SqlDialect 
{
	public static final TypeMapper typeMapping = new MySqlTypeMapper();

	@Override
	public String getDriverClassName()
	{
		return "com.mysql.jdbc.Driver";
	}
	
	@Override
	public TypeMapper getTypeMapper()
	{
		return typeMapping;
	}
	
	// MySQL quoting requires backticks instead of double quotes
	@Override
	public String getQuoteFormat()
	{
		return "`%s`";
	}

	@Override
	public SqlDialect createInstance() 
	{
		return new MySqlDialect2();
	}

	@Override
	public boolean supportsTop()
	{
		return true;
	}

	@Override
	public boolean supportsValuesList()
	{
		return false;
	}

	@Override
	public boolean supportsUpsert()
	{
		return true;
	}

	/**
	 * Builds one SET term per key: keys id and name give quoted id = B. quoted id, then quoted
	 * name = B. quoted name, comma-separated. SELECT * with no column list relies on sourceTable
	 * having the target's column order.
	 */
	@Override
	public String buildUpsertStatement(String targetTable, String sourceTable, List<String> tableKeys, int[] keyIndices) throws Exception
	{

		StringBuilder sbUpdate = new StringBuilder();

		for(int i=0; i<tableKeys.size(); i++)
		{
			String column = tableKeys.get(i);

			if(sbUpdate.length() > 0)
				sbUpdate.append(",");

			sbUpdate.append(quoteName(column)).append("=").append("B.").append(quoteName(column));
		}

		return "INSERT INTO "+targetTable+" SELECT * FROM "+sourceTable+" AS B ON DUPLICATE KEY UPDATE "+sbUpdate.toString();
	}

	@Override
	public String getMinimumVersion() throws Exception
 	{
		return "4.1.0";
 	}
	
	// MySQL quoting requires backticks instead of double quotes
	@Override
	public String quoteIdentifier(String objectName)
	{
		// Embedded backticks are doubled before wrapping, so a`b becomes `a``b`; null or empty
		// names skip the replace.
		if(!PropertyHelper.isNullOrEmpty(objectName) && objectName.indexOf('`') != -1)
			objectName = PropertyHelper.replaceAll(objectName, "`", "``");

		return String.format(getQuoteFormat(), objectName);	
	}
}
