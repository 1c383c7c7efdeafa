/*
 * Turns column references into count nodes over the query's table when the query has no GROUP BY
 * and is not DISTINCT; otherwise every expression is returned unchanged. matches accepts column
 * expressions, but not a wildcard that is the argument of COUNT. rewrite then builds the count
 * node, first checking a top-level column against the select list's aliases.
 */
package FenviZo;

/**
 * Node rewriter for the Count function.
 */
final class CountAggregateRewriter
        implements ExpressionRewriter {

    private final QueryContext queryContext;

    /**
     * Created on first need and reused for every later alias resolved by this rewriter.
     */
    private SubqueryResolver subqueryCache;

    public CountAggregateRewriter(QueryContext queryContext) {
        this.queryContext = queryContext;
    }

    @Override
    public boolean matches(Expr expr, Expr parent) {
        if (expr instanceof WildcardExpr && parent instanceof FunctionExpr && PropertyHelper.equalsIgnoreCase("COUNT", ((FunctionExpr)parent).getName())) {
            return false;
        }

        return expr instanceof ColumnExpr;
    }

    @Override
    public Expr rewrite(Expr expr, Expr parent) {
        if (queryContext.getQuery().getGroupBy().size() <= 0 && !queryContext.getQuery().isDistinct()) {
            ColumnExpr field = (ColumnExpr)expr;
            String alias = queryContext.getTableName();

            // A column under a parent expression is counted as is; only a top-level column is
            // matched, case-insensitively, against select aliases.
            if (parent != null) {
                return new CountNodeBuilder().setExpression(field).setSource(QueryContext.parseTable(alias).getReference()).build();
            }

            for (ExprNode select: queryContext.getQuery().getColumns()) {
                if (PropertyHelper.equalsIgnoreCase(field.getName(), select.getAlias())) {
                    if (select instanceof FunctionExpr) {
                        // Column refers to an aggregate alias; resolve it through the subquery resolver
                        if (subqueryCache == null) {
                            subqueryCache = new SubqueryResolver(queryContext);
                        }
                        return NodeRewriter.rewriteColumn(field, parent, subqueryCache);
                    }

                    // A matching select item that is not a function call is counted in place of
                    // the column that named its alias.
                    return new CountNodeBuilder().setExpression(select).setSource(QueryContext.parseTable(alias).getReference()).build();
                }
            }

            return new CountNodeBuilder().setExpression(field).setSource(QueryContext.parseTable(alias).getReference()).build();
        } else {
            return expr;
        }
    }
}
