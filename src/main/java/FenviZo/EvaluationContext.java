package FenviZo;

/**
 * What a SQL function sees of the statement it is evaluated in: whether text comparisons
 * are case-sensitive. It is not the handlers' request context (RequestConfig).
 */
public class EvaluationContext {
  private final boolean caseSensitive;

  /** A context where text comparisons ignore case. */
  public EvaluationContext() {
    this(false);
  }

  public EvaluationContext(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }
}
