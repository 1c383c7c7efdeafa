package FenviZo;

import java.sql.Types;

/**
 * Represents the SQRT(x) function.
 * Returns the square root of the argument, or NULL.
 */
public class SqrtFunction extends SqlFunction
{
	public SqrtFunction()
	{
		super("SQRT", Types.DOUBLE, 1, 1);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args) throws Exception
	{
		// Arguments are checked before the NULL test. A negative input gives NaN from Math.sqrt.
		checkArguments(args);
		if (isNull(args[0])) return null;
		return Math.sqrt(ValueConverter.toDouble(args[0], 0.0));
	}

}
