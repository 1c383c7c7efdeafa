/*
 * Registers a Count_Distinct rewrite rule that runs a CountDistinctRewriter over the criteria,
 * cast to ListNode, and collects failures in the shared errors list.
 */
package FenviZo;

import java.util.List;

final class CountDistinctVisitor extends QueryRewriteRule {
    public CountDistinctVisitor(VisitScope scope, List<Exception> errors) {
        super(RewriteRuleType.Count_Distinct, scope, errors);
    }

    @Override
    public void visit(QueryCriteria criteria, VisitOptions options) {
        new CountDistinctRewriter(null, this.context).apply((ListNode)criteria, this.errors, options);
    }

    @Override
    protected boolean accepts(QueryCriteria criteria) {
        return this.isApplicable(criteria);
    }
}
