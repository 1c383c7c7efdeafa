/*
 * SQL function STARTSWITH that takes exactly two arguments and returns integer 1 when the first
 * text begins with the second, and 0 otherwise.
 */
package FenviZo;

import java.sql.Types;

public class StartsWithFunction extends SqlFunction {
  public StartsWithFunction() {
    super("STARTSWITH", Types.INTEGER, 2, 2);
  }

  @Override
  public Object evaluate(EvaluationContext evaluator, Object[] args) throws Exception {
    if (!checkArguments(args, true))
      return null;
    String value1 = ValueConverter.toText(args[0], "");
    String value2 = ValueConverter.toText(args[1], "");
    if(evaluator.isCaseSensitive())
      return value1.startsWith(value2) ? 1 : 0;
    // Without case sensitivity, a match in either the lower or the upper form counts; for example,
    // "Apple" and "ap" give 1.
    boolean lowerStarts = value1.toLowerCase().startsWith(value2.toLowerCase());
    boolean upperStarts = value1.toUpperCase().startsWith(value2.toUpperCase());
    return (lowerStarts || upperStarts) ? 1 : 0;
  }
}
