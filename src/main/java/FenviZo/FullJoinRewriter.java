package FenviZo;

import java.util.List;

/// <summary>
/// QueryCriteria visitor that rewrites a query using a FULL JOIN so that it no longer uses the FULL JOIN construct.
/// The FULL JOIN is replaced by a derived table holding the UNION of a LEFT JOIN and a RIGHT JOIN query.
/// </summary>
final class FullJoinRewriter extends TreeVisitor
{
	private int aliasCounter = 0;
	/// <summary>
	/// Creates a new instance of the FullJoinRewriter class.
	/// </summary>
	public FullJoinRewriter(TreeVisitor vstParent, List<Exception> lstExceptions)
	{
		super(vstParent, lstExceptions);
	}
	/// <summary>
	/// Handles the QueryCriteria expression.
	/// </summary>
	@Override
	public void a(QueryCriteria Criteria, VisitScope vstScope, VisitOptions VstOptions) throws Exception
	{
		// Set operations are walked into both branches, since either side may hold a FULL JOIN.
		if (Criteria instanceof PairNode)
		{
			// A FULL JOIN can be in the left or right branch of the queries.
			PairNode pndStmt = (PairNode)Criteria;
			a(pndStmt.r(), vstScope, VstOptions);
			a(pndStmt.v(), vstScope, VstOptions);
			return;
		}

        // Gather additional information about table references.
        ExtendedCriteria itemSelect = (ExtendedCriteria)Criteria;

    	// Queries without a table term are left unchanged.
    	if(itemSelect.s()==null) return;

        // Table information is collected before the join type is inspected.
        new TableInfoCollector(this, b, vstScope, VstOptions).e(itemSelect);
    	if (itemSelect.s().u() && itemSelect.s().e().a()==JoinType.FULL)
		{
			ExprList joins;
            joins = itemSelect.e();
            // Both sides are built from the same join list; only the join type differs.
            TableTerm leftExpr = buildJoinSide(itemSelect.s(), joins, JoinType.LEFT);
            TableTerm rightExpr = buildJoinSide(itemSelect.s(), joins, JoinType.RIGHT);

            PairNode unionPair = new PairNode(copyQueryBlock(leftExpr, itemSelect), Criteria.A());
            unionPair.a(SetOperator.UNION);
            unionPair.a(copyQueryBlock(rightExpr, itemSelect));
            // Aliases run q0, q1, ... and are unique per rewriter instance only.
            TableTerm derivedTable = TableTerm.a(unionPair).a("q" + aliasCounter++).a();

            String derivedTableName = derivedTable.d();
            SelectItem item = new SelectItem(TableTerm.b(derivedTableName).a());
            ExprList list = new ExprList();
            list.add(item);
            // The outer query keeps only the derived table's columns. Its other clauses are
            // cleared because copyQueryBlock already copied them into both branches; keeping them
            // would apply them twice.
            itemSelect.c(list);
            itemSelect.b(derivedTable);
            itemSelect.c((ExpressionNode)null);
            itemSelect.a(new ExprList<Criterion>(), false);
            itemSelect.a((ExpressionNode)null);
            itemSelect.a(new ExprList<OrderItem>());
            itemSelect.b((Criterion)null);
            itemSelect.a((Criterion)null);
		}
	}


	private TableTerm buildJoinSide(TableTerm paramBaseTerm, ExprList<JoinPart> paramJoins, JoinType leftOrRight)
	{
        // The copy keeps the term's properties but drops its join, which is rebuilt below.
        TableTerm baseTermCopy = TableTerm.b(paramBaseTerm.c()).a(paramBaseTerm.k()).b(paramBaseTerm.d()).a((JoinPart)null).a(paramBaseTerm.f()).a(paramBaseTerm.g()).a(paramBaseTerm.h()).a(paramBaseTerm.m()).a(paramBaseTerm.n()).a();
        for (JoinPart jp : paramJoins)
			baseTermCopy = NodeRewriter.a(baseTermCopy, jp.c(), leftOrRight, jp.f(), jp.e(), jp.d());
		return baseTermCopy;
	}


	/// <summary>
	/// Copies most original query properties, but uses paramBaseTerm as the table term.
	/// </summary>
	private ExtendedCriteria copyQueryBlock(TableTerm paramBaseTerm, ExtendedCriteria paramOriginalQuery)
	{
        // Each copy gets the original clauses but the given table term. This is called once per
        // union branch.
        ExtendedCriteria selectCopy = new ExtendedCriteria(null);
        selectCopy.c(paramOriginalQuery.a());
        selectCopy.b(paramBaseTerm);
        selectCopy.c(paramOriginalQuery.w());
        selectCopy.a(paramOriginalQuery.f(), paramOriginalQuery.g());
        selectCopy.a(paramOriginalQuery.ad_());
        selectCopy.b(paramOriginalQuery.j());
        selectCopy.a(paramOriginalQuery.i());
        selectCopy.a(paramOriginalQuery.b());
		return selectCopy;
	}
}
