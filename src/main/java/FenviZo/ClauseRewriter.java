/*
 * Rewrites one clause, fixed at construction, in each query that has a source. Pair nodes are
 * split and each half is handled on its own. The query is bound to the scope, and an empty clause
 * ends the work. The aliased select columns are then handed to the shared ColumnResolver, and
 * NodeRewriter walks the clause, calling its matches method to find nodes to swap and its resolve
 * method for each replacement. setAliases must run before any rewrite, because both resolver
 * methods iterate the alias list.
 */
package FenviZo;

import java.util.Iterator;
import java.util.List;

/**
 * Replaces column references in the GROUP BY, ORDER BY or HAVING clause with
 * the matching aliased columns of the select list.
 */
public final class ClauseRewriter extends TreeVisitor {

    /**
     * Chosen once per instance, so each rewriteStatement call touches only this clause.
     */
    private final QueryClause clauseType;
    /**
     * Created once and reused for every statement; its alias list is replaced on each call.
     */
    private final ColumnResolver resolver;


    public ClauseRewriter(TreeVisitor parent, List<Exception> errors, QueryClause clause) {
        super(parent, errors);
        this.clauseType = clause;
        this.resolver = new ColumnResolver(clauseType);
    }

    @Override
    public void rewriteStatement(Statement stmt, VisitScope scope, VisitOptions options) throws Exception {
        if (!(stmt instanceof ListNode)) {
            return;
        }
        if (stmt instanceof PairNode) {
            rewriteStatement(((PairNode) stmt).getLeft(), scope, options);
            rewriteStatement(((PairNode) stmt).getRight(), scope, options);
            return;
        }

        ExtendedCriteria query = (ExtendedCriteria) stmt;

        // Queries without a source are left untouched.
        if (query.getSource() == null) {
            return;
        }

        new ScopeBinder(this, issues, scope, options).visit(stmt);

        if (clauseType == QueryClause.GROUPBY && query.getGroupBy().size() == 0) {
            return;
        }

        if (clauseType == QueryClause.ORDERBY && query.getOrderBy().size() == 0) {
            return;
        }

        if (clauseType == QueryClause.HAVING && query.getHaving() == null) {
            return;
        }

        // Only aliased columns are candidates; for SELECT a AS x, b the list holds just a AS x.
        ExprList<ExprNode> aliasCandidates = new ExprList<ExprNode>();
        for (ExprNode curExpr : query.getColumns()) {
            if (curExpr.hasAlias()) {
                aliasCandidates.add(curExpr);
            }
        }
        resolver.setAliases(aliasCandidates);

        if (clauseType == QueryClause.GROUPBY) {
            ExprList cols = query.getGroupBy();
            for (int i = 0; i < cols.size(); i++) {
                Criterion curExpr = (Criterion) cols.get(i);
                Criterion resolved = NodeRewriter.rewrite(curExpr, null, resolver);
                // The comparison is by identity, so the entry is replaced only when the resolver
                // returned a new node.
                if (resolved != cols.get(i)) {
                    cols.set(i, resolved);
                }
            }
            // The list is stored back with the query's existing group-by-all flag unchanged.
            query.setGroupBy(cols, query.isGroupByAll());
        }

        if (clauseType == QueryClause.ORDERBY) {
            ExprList cols = query.getOrderBy();
            for (int i = 0; i < cols.size(); i++) {
                SortItem si = (SortItem) cols.get(i);
                Criterion curExpr = si.getExpression();
                Criterion resolved = NodeRewriter.rewrite(curExpr, null, resolver);
                if (resolved != curExpr) {
                    // A new sort item is built with the old direction, nulls order and collation,
                    // since only its expression changes.
                    cols.set(i, new SortItem(resolved, si.getDirection(), si.getNullsOrder(), si.getCollation()));
                }
            }
            query.setOrderBy(cols);
        }

        if (clauseType == QueryClause.HAVING) {
            // HAVING is rewritten as a single tree, and the result is cast back to Predicate.
            query.setHaving((Predicate) NodeRewriter.rewrite(query.getHaving(), null, resolver));
        }
    }


    /**
     * If the column is a field reference and an alias exists for that column,
     * the column alias will replace the field reference in the GROUP BY,
     * ORDER BY or HAVING clause.
     */
    class ColumnResolver implements NodeReplacer {

        /**
         * Null until setAliases is called; both matches and resolve iterate it.
         */
        private ExprList<ExprNode> aliases;

        public void setAliases(ExprList<ExprNode> aliases) {
            this.aliases = aliases;
        }

        private final QueryClause clauseType;

        public ColumnResolver(QueryClause clause) {
            this.clauseType = clause;
        }

        @Override
        public boolean matches(Criterion node, Criterion parent) {
            // In GROUP BY a reference matches only when parent is null, while ORDER BY and HAVING
            // always try. A table-qualified reference matches on table and column name, and an
            // unqualified one matches on the alias.
            if ((node instanceof ColumnRef)
                    && ((parent == null && clauseType == QueryClause.GROUPBY) || clauseType == QueryClause.ORDERBY || clauseType == QueryClause.HAVING)) {
                String colName = ((ColumnRef) node).getColumnName();
                TableRef c1Table = ((ColumnRef) node).getTable();

                // Candidates are tried in select-list order and the first match wins. For example,
                // with SELECT t.a AS x, ORDER BY t.a matches through table t and column a, and
                // ORDER BY x matches through the alias.
                Iterator<ExprNode> ite = aliases.iterator();
                while (ite.hasNext()) {
                    ExprNode ct = ite.next();
                    String alias = ct.getAlias();
                    if (c1Table != null) {
                        TableRef ctTable = ct.getTable();
                        if (ctTable != null && PropertyHelper.textEquals(c1Table.getName(), ctTable.getName())) {
                            if (PropertyHelper.textEquals(colName, ct.getName())) {
                                return true;
                            }
                        }

                    } else {
                        if (PropertyHelper.textEquals(alias, colName)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public Criterion resolve(Criterion original, Criterion parent) {
            // Repeats the search done by matches so that it lands on the same candidate; the cast
            // assumes matches accepted this node.
            String colName = ((ColumnRef) original).getColumnName();
            TableRef resTable = ((ColumnRef) original).getTable();
            Iterator<ExprNode> ite = aliases.iterator();

            while (ite.hasNext()) {
                ExprNode ct = ite.next();
                String alias = ct.getAlias();
                if (resTable != null) {
                    TableRef ctTable = ct.getTable();
                    if (ctTable != null && PropertyHelper.textEquals(resTable.getName(), ctTable.getName())) {
                        if (PropertyHelper.textEquals(colName, ct.getName())) {
                            // The replacement is built from the select column with its alias
                            // cleared, so the clause does not carry AS x.
                            return new ColumnRefBuilder().from(ct).withAlias((String) null).build();
                        }
                    }

                } else {
                    if (PropertyHelper.textEquals(alias, colName)) {
                        return new ColumnRefBuilder().from(ct).withAlias((String) null).build();
                    }
                }
            }
            return original;
        }
    }
}
