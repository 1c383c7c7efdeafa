package FenviZo;

/**
 * Represents the SQRT(x) function.
 * Returns the square root of the argument, or NULL.
 */
public class SqrtFunction extends SqlFunction
{
	public SqrtFunction()
	{
		super("SQRT", 8, 1, 1);
	}

	@Override
	public Object evaluate(EvaluationContext iScalarValues, Object[] aArguments) throws Exception
	{
		// Arguments are checked before the NULL test. A negative input gives NaN from Math.sqrt.
		checkArguments(aArguments);
		if (isNull(aArguments[0])) return null;
		return Math.sqrt(ValueConverter.toDouble(aArguments[0], 0.0));
	}

}
