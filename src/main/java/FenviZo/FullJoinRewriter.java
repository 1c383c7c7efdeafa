package FenviZo;

import java.util.List;

/**
 * QueryCriteria visitor that rewrites a query using a FULL JOIN so that it no longer uses the FULL JOIN construct.
 * The FULL JOIN is replaced by a derived table holding the UNION of a LEFT JOIN and a RIGHT JOIN query.
 */
final class FullJoinRewriter extends TreeVisitor
{
	private int aliasCounter = 0;
	/**
	 * Creates a new instance of the FullJoinRewriter class.
	 */
	public FullJoinRewriter(TreeVisitor parent, List<Exception> errors)
	{
		super(parent, errors);
	}
	/**
	 * Handles the QueryCriteria expression.
	 */
	@Override
	public void a(QueryCriteria criteria, VisitScope scope, VisitOptions options) throws Exception
	{
		// Set operations are walked into both branches, since either side may hold a FULL JOIN.
		if (criteria instanceof PairNode)
		{
			// A FULL JOIN can be in the left or right branch of the queries.
			PairNode pair = (PairNode)criteria;
			a(pair.getLeft(), scope, options);
			a(pair.getRight(), scope, options);
			return;
		}

        // Gather additional information about table references.
        ExtendedCriteria select = (ExtendedCriteria)criteria;

    	// Queries without a table term are left unchanged.
    	if(select.s()==null) return;

        // Table information is collected before the join type is inspected.
        new TableInfoCollector(this, b, scope, options).e(select);
    	if (select.s().u() && select.s().e().a()==JoinType.FULL)
		{
			ExprList joins;
            joins = select.e();
            // Both sides are built from the same join list; only the join type differs.
            TableTerm leftTerm = buildJoinSide(select.s(), joins, JoinType.LEFT);
            TableTerm rightTerm = buildJoinSide(select.s(), joins, JoinType.RIGHT);

            PairNode unionPair = new PairNode(copyQueryBlock(leftTerm, select), criteria.A());
            unionPair.a(SetOperator.UNION);
            unionPair.a(copyQueryBlock(rightTerm, select));
            // Aliases run q0, q1, ... and are unique per rewriter instance only.
            TableTerm derivedTable = TableTerm.a(unionPair).a("q" + aliasCounter++).a();

            String derivedTableName = derivedTable.d();
            SelectItem item = new SelectItem(TableTerm.b(derivedTableName).a());
            ExprList list = new ExprList();
            list.add(item);
            // The outer query keeps only the derived table's columns. Its other clauses are
            // cleared because copyQueryBlock already copied them into both branches; keeping them
            // would apply them twice.
            select.c(list);
            select.b(derivedTable);
            select.c((ExpressionNode)null);
            select.a(new ExprList<Criterion>(), false);
            select.a((ExpressionNode)null);
            select.a(new ExprList<OrderItem>());
            select.b((Criterion)null);
            select.a((Criterion)null);
		}
	}


	private TableTerm buildJoinSide(TableTerm baseTerm, ExprList<JoinPart> joins, JoinType leftOrRight)
	{
        // The copy keeps the term's properties but drops its join, which is rebuilt below.
        TableTerm baseTermCopy = TableTerm.b(baseTerm.c()).a(baseTerm.k()).b(baseTerm.d()).a((JoinPart)null).a(baseTerm.f()).a(baseTerm.g()).a(baseTerm.h()).a(baseTerm.m()).a(baseTerm.n()).a();
        for (JoinPart jp : joins)
			baseTermCopy = NodeRewriter.a(baseTermCopy, jp.c(), leftOrRight, jp.f(), jp.e(), jp.d());
		return baseTermCopy;
	}


	/**
	 * Copies most original query properties, but uses baseTerm as the table term.
	 */
	private ExtendedCriteria copyQueryBlock(TableTerm baseTerm, ExtendedCriteria originalQuery)
	{
        // Each copy gets the original clauses but the given table term. This is called once per
        // union branch.
        ExtendedCriteria selectCopy = new ExtendedCriteria(null);
        selectCopy.c(originalQuery.a());
        selectCopy.b(baseTerm);
        selectCopy.c(originalQuery.w());
        selectCopy.a(originalQuery.f(), originalQuery.g());
        selectCopy.a(originalQuery.ad_());
        selectCopy.b(originalQuery.j());
        selectCopy.a(originalQuery.i());
        selectCopy.a(originalQuery.b());
		return selectCopy;
	}
}
