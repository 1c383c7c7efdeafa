package FenviZo;

/**
 * Represents the SQRT(x) function.
 * Returns the square root of the argument, or NULL.
 */
public class SqrtFunction extends ScalarFunction
{
	public SqrtFunction()
	{
		super("SQRT", 8, 1, 1);
	}

	@Override
	public Object a(EvaluationContext iScalarValues, Object[] aArguments) throws Exception
	{
		// Arguments are checked before the NULL test. A negative input gives NaN from Math.sqrt.
		b(aArguments);
		if (a(aArguments[0])) return null;
		return a(Math.sqrt(TypeConverter.a(aArguments[0], 0.0)));
	}

}
