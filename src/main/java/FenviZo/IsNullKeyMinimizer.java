/*
 * Runs the null-key rewrite on a query within the given scope. Any exception is added to the
 * shared errors list instead of being thrown, and candidacy is decided by isCandidate.
 */
package FenviZo;

import java.util.List;

final class IsNullKeyMinimizer extends MinimizerBase {
    public IsNullKeyMinimizer(VisitScope scope, List<Exception> errors) {
        super(RuleType.MinimizeIsnullKeyColumn, scope, errors);
    }

    @Override
    public void applyMinimization(Query query, VisitOptions options) {
        try {
            new SqlRewriter(this.scope).apply(new NullKeyRewriter(query));
        } catch (Exception e) {
            this.errors.add(e);
        }

    }

    @Override
    protected boolean canMinimize(Query query) {
        return isCandidate(query);
    }
}
