package FenviZo;

public class StartsWithFunction extends SqlFunction {
  public StartsWithFunction() {
    super("STARTSWITH", 4, 2, 2);
  }

  @Override
  public Object evaluate(EvaluationContext evaluator, Object[] args) throws Exception {
    if (!checkArguments(args, true))
      return null;
    String value1 = ValueConverter.toText(args[0], "");
    String value2 = ValueConverter.toText(args[1], "");
    if(evaluator.isCaseSensitive())
      return value1.startsWith(value2) ? 1 : 0;
    boolean value1Contains = value1.toLowerCase().startsWith(value2.toLowerCase());
    boolean value2Contains = value1.toUpperCase().startsWith(value2.toUpperCase());
    return (value1Contains || value2Contains) ? 1 : 0;
  }
}
