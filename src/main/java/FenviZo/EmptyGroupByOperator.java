/*
 * Query rule of kind EmptyGroupBy. It applies when the criteria match the query and, read as a
 * list node, hold exactly one item. Applying it runs a GroupByRewriter with this rule's scope,
 * errors and options.
 */
package FenviZo;

import java.util.List;

public final class EmptyGroupByOperator extends QueryRule
{
	public EmptyGroupByOperator(VisitScope scope, List<Exception> errors)
	{
		super(RuleKind.EmptyGroupBy, scope, errors);
	}
	@Override
	public void apply(QueryCriteria criteria, VisitOptions options)
	{
		new GroupByRewriter(null, this.scope).rewrite(criteria, this.errors, options);
	}
	@Override
	protected boolean isApplicable(QueryCriteria criteria)
	{
		return this.matchesQuery(criteria) && ((ListNode)criteria).getItems() != null && (((ListNode)criteria).getItems().size() == 1);
	}
}
