package FenviZo;

/**
 * NOT of a condition that has no negated operator. The parser moves NOT into comparisons
 * (NOT a = 1 gives a <> 1, NOT (x AND y) gives NOT x OR NOT y), so only NOT LIKE is left here and
 * the inner condition is always a SimpleCriterion with operator LIKE.
 */
public class NegatedCriterion extends Criterion {

  private final Criterion inner;

  public NegatedCriterion(Criterion inner) {
    this.inner = inner;
  }

  public Criterion getInner() {
    return inner;
  }

  @Override
  public String toString() {
    return "NOT (" + inner + ")";
  }
}
