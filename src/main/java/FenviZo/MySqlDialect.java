package FenviZo;

class MySqlDialect extends SqlDialect
{
	/**
	 * Creates a new instance of the MySQL dialect.
	 */
	public MySqlDialect()
	{
		super(new DialectSyntax());
		a(DialectFeatures.c.i());
	}

	/**
	 * Gets the name of this SQL dialect.
	 */
	@Override
	public String b()
	{
		return "MySQL";
	}

	@Override
	public SqlDialect createInstance()
	{
		return new MySqlDialect();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// This returns a new dialect from createInstance() rather than calling super.clone(), so no
		// field state is copied and CloneNotSupportedException is never thrown.
		return createInstance();
	}

}
