/*
 * SQL function SYSUTCDATETIME typed TIMESTAMP; evaluate runs checkArguments, then returns
 * DateTimeProvider's current UTC time.
 */
package FenviZo;

import java.sql.Types;

public class UtcDateTimeFunction extends SqlFunction 
{	
	public  UtcDateTimeFunction(){ super("SYSUTCDATETIME",Types.TIMESTAMP,0,0);}
	
	@Override
	public Object evaluate(EvaluationContext executionContext, Object[] arguments) throws Exception
	{
		checkArguments(arguments);
		return DateTimeProvider.getInstance().nowUtc();
	}
}
