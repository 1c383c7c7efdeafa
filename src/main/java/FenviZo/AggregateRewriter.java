/*
 * Simplifies the select list of each query statement, recursing into both halves of pair nodes and
 * binding each query to the visit scope first. A constant query, or one whose table name is
 * NO_TABLE_QUERY_TABLE, keeps its columns but loses its table, tables, HAVING, GROUP BY and ORDER
 * BY parts. Otherwise each function column is examined. COUNT or COUNT_BIG over DISTINCT of a
 * field becomes the number 1, SUM and every other COUNT stay as they are, and other aggregates
 * over a field become that field, with the column alias kept in each replacement.
 */
package FenviZo;

import java.util.List;

class AggregateRewriter extends TreeVisitor {

    public AggregateRewriter(TreeVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void rewriteStatement(Statement stmt, VisitScope scope,
                                 VisitOptions options) throws Exception {
        // Statements that are not list nodes are left unchanged.
        if (!(stmt instanceof ListNode)) {
            return;
        }
        if (stmt instanceof PairNode) {
            rewriteStatement(((PairNode) stmt).getLeft(), scope, options);
            rewriteStatement(((PairNode) stmt).getRight(), scope, options);
            return;
        }
        // Any other list node is cast to ExtendedCriteria, and the cast fails with
        // ClassCastException if it is some other kind.
        ExtendedCriteria query = (ExtendedCriteria) stmt;

        new ScopeBinder(this, issues, scope, options).visit(query);

        if (QueryInspector.isConstantQuery(query)
                || PropertyHelper.textEquals("NO_TABLE_QUERY_TABLE", query.getTableName())) {
            query.setTable((TableRef) null);
            query.setTables(new ExprList<TableRef>());
            query.setHaving((Predicate) null);
            query.setGroupBy(new ExprList<Criterion>(), false);
            query.setOrderBy(new ExprList<SortItem>());
            return;
        }
        ExprList<ExprNode> cols = query.getColumns();

        // An index loop is used because matching columns are replaced in place through cols.set.
        for (int i = 0; i < cols.size(); i++) {
            ExprNode col = cols.get(i);
            if (col instanceof FunctionCall) {
                FunctionCall func = (FunctionCall) col;

                String funcName = func.getName();
                boolean keepAggregate = false;
                // keepAggregate marks aggregates that stay unchanged; SUM is one.
                if (PropertyHelper.textEquals("SUM", PropertyHelper.toUpperCase(funcName))) {
                    keepAggregate = true;
                }
                ExprList pars = func.getArguments();
                // Replace COUNT(DISTINCT column) with the constant 1 in SELECT list
                if (PropertyHelper.textEquals("COUNT", PropertyHelper.toUpperCase(funcName))
                        || PropertyHelper.textEquals("COUNT_BIG", PropertyHelper.toUpperCase(funcName))) {
                    // The first argument is read without a size check, so a COUNT reaching this
                    // point needs at least one argument.
                    Criterion p1 = (Criterion) pars.get(0);
                    if (p1 instanceof FunctionCall) {
                        FunctionCall f1 = (FunctionCall) p1;
                        if (PropertyHelper.textEquals("DISTINCT", f1.getName()) && (f1.getArguments().get(0) instanceof FieldRef)) {
                            FieldType typedValue = new FieldType(ValueKind.NUMBER,
                                    "1");
                            cols.set(i,
                                    new ColumnExpr(func.getAlias(), new FieldRef(typedValue)));
                            continue;
                        }
                    }
                    // Any COUNT not of the DISTINCT-over-field form is kept, so the aggregate test
                    // below skips it.
                    keepAggregate = true;
                }

                // Other aggregates over a plain field are replaced by that field
                if (!keepAggregate && SqlFunctions.isAggregate(funcName) && pars.size() > 0 && pars.get(0) instanceof FieldRef) {
                    // Example: if MAX is an aggregate, MAX(price) AS p becomes price AS p;
                    // aggregates with no arguments or a non-field first argument stay.
                    cols.set(i, new ColumnExpr(func.getAlias(), (FieldRef) pars.get(0)));
                }
            }

        }
    }

}
