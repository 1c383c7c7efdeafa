package FenviZo;

import java.util.List;

/**
 * QueryCriteria visitor for rewriting the table references of a query.
 */
final class ReferenceRewriter extends ReferenceVisitor
{
	// Constructors.
	/** Creates a new instance of the ReferenceRewriter class. */
	public ReferenceRewriter(VisitScope scope, List<Exception> errors, NativeSyntax nativeSyntax)
	{
		super(nativeSyntax, scope, errors);
	}

	// Methods.
	/**
	 * Substitutes the table references of the given statement.
	 * @param criteria The statement holding a tree of table references.
	 * @param options The visit options to apply.
	 */
	@Override
	public void a(QueryCriteria criteria, VisitOptions options)
	{
		// A new TableReferenceVisitor is built on every call and receives the inherited fields c
		// and b.
		new TableReferenceVisitor(null, c).b(criteria, b, options);
	}

	/**
	 * Handles all elements of the Visitor pattern except QueryStatement.
	 * @param criteria An element of the QueryStatement syntax tree.
	 */
	@Override
	protected boolean a(QueryCriteria criteria)
	{
		// Every non-statement element goes to c(criteria), and its result is returned unchanged.
		return c(criteria);
	}
}
