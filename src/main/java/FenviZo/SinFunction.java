/*
 * SQL function SIN taking exactly one argument and typed DOUBLE. A null argument gives null;
 * otherwise the argument is converted to double, defaulting to 0.0, and Math.sin reads it in
 * radians.
 */
package FenviZo;

import java.sql.Types;

public class SinFunction extends SqlFunction
{
	public SinFunction()
	{
		super("SIN", Types.DOUBLE, 1, 1);
	}

	@Override
	public Object evaluate(EvaluationContext executionContext, Object[] args) throws Exception
	{
		this.checkArguments(args);
		if (this.isNull(args[0]))
			return null;
		return Math.sin(ValueConverter.toDouble(args[0], 0.0));
	}
}
