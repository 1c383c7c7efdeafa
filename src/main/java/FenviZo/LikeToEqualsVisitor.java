/*
 * Rewrite visitor of type TransformLikeToEquals that applies to any node isApplicable accepts; its
 * visit only validates the node through a CriteriaValidator and adds any exception to errors
 * instead of throwing.
 */
package FenviZo;

import java.util.List;

public final class LikeToEqualsVisitor extends CriteriaRewriteVisitor
{ 	
	public LikeToEqualsVisitor(VisitScope scope, List<Exception> rewriteClauseExceptions)
	{
		super(RewriteType.TransformLikeToEquals,scope,rewriteClauseExceptions);
	}

	@Override
	protected boolean isCondition(QueryCriteria node) 
	{
		return isApplicable(node);
	}
	
	@Override
	public void visit(QueryCriteria node, VisitOptions updatedVisitOptions) 
	{
		try 
		{
			CriteriaValidator validationVisitor = new CriteriaValidator();
			CriteriaContext context = new CriteriaContext(node);
			validationVisitor.validate(context);
		}
		catch(Exception e) 
		{
			errors.add(e);
		}
	}
}
