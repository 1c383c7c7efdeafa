package FenviZo;

/**
 * combine is meant for pairs that canCombine accepts.
 */
public interface CriteriaMerger {
	/**
	 * Determines if the left and right Criterion are a good fit to
	 * be AND'ed together using side by side copies
	 */
	boolean canCombine(Criterion left, Criterion right);

	/**
	 * Creates a new Node from two that can be AND'ed together
	 */
	Criterion combine(Criterion left, Criterion right);
}
