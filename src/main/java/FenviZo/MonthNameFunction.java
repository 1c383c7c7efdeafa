package FenviZo;

import java.sql.Types;

/**
 * Represents the MONTHNAME(date) function.
 * Returns the English name of the month, or NULL.
 */
public class MonthNameFunction extends SqlFunction
{
	public MonthNameFunction()
	{
		super("MONTHNAME", Types.VARCHAR, 1, 1);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] arguments) throws Exception
	{
		if (isNull(arguments[0])) return null;

		// An empty text form returns NULL instead of attempting a date conversion.
		if (ValueConverter.toText(arguments[0], null).length() > 0)
		{
			DateUtil time;
			if (arguments[0] instanceof DateUtil) time = (DateUtil)arguments[0];
			else time = ValueConverter.toDate(arguments[0], null);

			// The index is getMonth() minus one, so getMonth() must lie in 1..12. 1 gives "January";
			// any other value throws ArrayIndexOutOfBoundsException.
			return monthNames[time.getMonth() - 1];
		}
		return null;
	}


	private static String[] monthNames = new String[] { "January", "February", "March", "April", "May", "June", "July",
		"August", "September", "October", "November", "December" };
}
