package FenviZo;

/**
 * A node of a WHERE condition: a SimpleCriterion, a CompositeCriterion (AND/OR) or a
 * NegatedCriterion. toString() gives the condition as SQL text.
 */
public abstract class Criterion {
}
