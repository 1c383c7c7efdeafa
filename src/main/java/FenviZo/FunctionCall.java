/*
 * A function-call node of the query model: getName returns the stored name, and toString writes it
 * with each argument's own SQL text, comma-separated, between parentheses.
 */
package FenviZo;

/**
 * A function call such as COUNT(*) or SUBSTRING(Name, 1, 3). The name is kept upper-cased.
 */
public class FunctionCall extends ExprNode {

  private final String name;
  private final ExprList<ExprNode> arguments;

  public FunctionCall(String name, ExprList<ExprNode> arguments) {
    // toUpperCase without a locale uses the default locale, unlike the Locale.ROOT that FieldRef
    // uses.
    this.name = name.toUpperCase();
    this.arguments = arguments;
  }

  @Override
  public String getName() {
    return name;
  }

  public ExprList<ExprNode> getArguments() {
    return arguments;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(name).append('(');
    // An empty argument list gives just NAME().
    for (int i = 0; i < arguments.size(); i++) {
      if (i > 0) sb.append(", ");
      sb.append(arguments.get(i));
    }
    return sb.append(')').toString();
  }
}
