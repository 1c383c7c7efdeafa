package FenviZo;

import java.util.List;

/**
 * QueryCriteria visitor for rewriting the table references of a query.
 */
final class ReferenceRewriter extends ReferenceVisitor
{
	// Constructors.
	/** Creates a new instance of the ReferenceRewriter class. */
	public ReferenceRewriter(VisitScope vstFunctions, List<Exception> lstExceptions, NativeSyntax ixpNative)
	{
		super(ixpNative, vstFunctions, lstExceptions);
	}

	// Methods.
	/**
	 * Substitutes the table references of the given statement.
	 * @param Stmt The statement holding a tree of table references.
	 * @param VstOptions The visit options to apply.
	 */
	@Override
	public void a(QueryCriteria Stmt, VisitOptions VstOptions)
	{
		// A new TableReferenceVisitor is built on every call and receives the inherited fields c
		// and b.
		new TableReferenceVisitor(null, c).b(Stmt, b, VstOptions);
	}

	/**
	 * Handles all elements of the Visitor pattern except QueryStatement.
	 * @param Stmt An element of the QueryStatement syntax tree.
	 */
	@Override
	protected boolean a(QueryCriteria Stmt)
	{
		// Every non-statement element goes to c(Stmt), and its result is returned unchanged.
		return c(Stmt);
	}
}
