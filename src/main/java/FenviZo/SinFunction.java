package FenviZo;

public class SinFunction extends SqlFunction
{
	public SinFunction()
	{
		super("SIN", 8, 1, 1);
	}

	@Override
	public Object evaluate(EvaluationContext executionContext, Object[] args) throws Exception
	{
		this.checkArguments(args);
		// A null argument yields null. Other values are converted to double, with 0.0 as the
		// fallback, and taken as radians.
		if (this.isNull(args[0]) == true)
			return null;
		return Math.sin(ValueConverter.toDouble(args[0], 0.0));
	}
}
