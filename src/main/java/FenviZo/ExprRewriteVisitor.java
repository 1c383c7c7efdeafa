/*
 * Rewrites the expressions of list criteria in place, one expression at a time, through
 * NodeRewriter with a shared RewriteContext, and descends into both sides of pair criteria.
 */
package FenviZo;

import java.util.List;

final class ExprRewriteVisitor extends TreeVisitor {

    private final RewriteContext resolver = new RewriteContext();

    public ExprRewriteVisitor(TreeVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(QueryCriteria criteria, VisitScope scope, VisitOptions options) throws Exception {
        // Criteria that are not lists have no expression list to rewrite, so they are left alone.
        if (!(criteria instanceof ListNode)) {
            return;
        }

        if (criteria instanceof PairNode) {
            PairNode pair = (PairNode) criteria;
            visit(pair.getLeft(), scope, options);
            visit(pair.getRight(), scope, options);
            return;
        }

        ExprList exprs = criteria.getExpressions();
        for (int i = 0; i < exprs.size(); i++) {
            ExprNode expr = (ExprNode) criteria.getExpressions().get(i);
            ExprNode rewritten = (ExprNode) NodeRewriter.rewrite(expr, null, this.resolver);
            // Only rewrites that return a different object (compared by identity) are stored back.
            if (expr != rewritten) {
                exprs.set(i, rewritten);
            }
        }
        criteria.setExpressions(exprs);
    }
}
