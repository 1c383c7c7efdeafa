/*
 * Registers the PropagateJoinCriteria rewrite rule. It accepts only criteria that pass the
 * inherited applicability check and contain a join, then runs a JoinCriteriaPropagator over them
 * as a ListNode and adds failures to the shared errors list.
 */
package FenviZo;

import java.util.List;

final class PropagateJoinVisitor extends QueryRewriteRule {
    public PropagateJoinVisitor(VisitScope scope, List<Exception> errors) {
        super(RewriteRuleType.PropagateJoinCriteria, scope, errors);
    }

    @Override
    public void visit(QueryCriteria criteria, VisitOptions options) {
        (new JoinCriteriaPropagator(null, this.context)).apply((ListNode)criteria, this.errors, options);
    }

    @Override
    protected boolean accepts(QueryCriteria criteria) {
        return this.isApplicable(criteria) && criteria.hasJoin();
    }
}
