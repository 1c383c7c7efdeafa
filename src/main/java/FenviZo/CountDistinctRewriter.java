/*
 * Walks a criteria tree and, in each list node that is not a pair, rewrites COUNT whose first
 * argument is a DISTINCT function into a single COUNT_DISTINCT function over DISTINCT's arguments.
 * Pair nodes are split and both sides visited recursively. Each remaining node is first handed to
 * a CriteriaVisitor with the same scope and options, and then its expression list is changed in
 * place.
 */
package FenviZo;

import java.util.List;

class CountDistinctRewriter extends TreeVisitor {

    public CountDistinctRewriter(TreeVisitor parent, List<Exception> exceptions) {
        super(parent, exceptions);
    }

    @Override
    public void visit(QueryCriteria criteria, VisitScope scope, VisitOptions options) throws Exception {

        // Only list nodes are handled; anything else is left as is.
        if (!(criteria instanceof ListNode)) {
            return;
        }

        if (criteria instanceof PairNode) {
            PairNode condition = (PairNode) criteria;
            visit(condition.getLeft(), scope, options);
            visit(condition.getRight(), scope, options);

            return;
        }

        // List nodes that are not pairs are cast to ExtendedCriteria here.
        ExtendedCriteria extendedCriteria = (ExtendedCriteria) criteria;
        CriteriaVisitor ruleVisitor = new CriteriaVisitor(this, errors, scope, options);
        ruleVisitor.visit(extendedCriteria);

        // COUNT(DISTINCT x) is replaced by a single COUNT_DISTINCT(x) function
        if (ExprHelper.hasItems(extendedCriteria.getExprs())) {
            // The new function replaces the old one at the same index, so the list size and the
            // loop stay intact; e.g. COUNT(DISTINCT(a)) at index 2 becomes COUNT_DISTINCT(a) at
            // index 2 and keeps COUNT's data type.
            for (int i = 0; i < extendedCriteria.getExprs().size(); i++) {
                ExprNode expr = (ExprNode) extendedCriteria.getExprs().get(i);
                if ((expr instanceof FunctionNode) && PropertyHelper.equalsIgnoreCase("COUNT", expr.getName())) {
                    FunctionNode function = (FunctionNode) expr;
                    // Only COUNT's first argument is examined.
                    Criterion arg1 = (Criterion) function.getArgs().get(0);

                    if (arg1 instanceof FunctionNode) {
                        FunctionNode function1 = (FunctionNode) arg1;
                        if (PropertyHelper.equalsIgnoreCase("DISTINCT", function1.getName())) {
                            FunctionNode distinctFunc = new FunctionNode("COUNT_DISTINCT", function.getDataType(),
                                    function1.getArgs());
                            extendedCriteria.getExprs().set(i, distinctFunc);
                        }
                    }
                }
            }
        }
    }
}
