/*
 * Rewrites a criteria tree in place: non-ListNode nodes are left alone and both PairNode sides are
 * visited. Any other list node is first visited by a ChildVisitor and then, if JoinUtils.a accepts
 * it, has its expression list folded into one expression.
 */
package FenviZo;

import java.util.List;

// Folds the expression list of a criteria node into a single expression, combined with the configured join type.
public class JoinRewriter extends TreeVisitor {
  private JoinType joinType;

  public JoinRewriter(TreeVisitor parent, List<Exception> errors, JoinType joinType) {
    super(parent, errors);
    this.joinType = joinType;
  }

  @Override
  public void visit(QueryCriteria criteria, VisitScope scope, VisitOptions options) throws Exception {
    if(!(criteria instanceof ListNode)) {
      return;
    }

    if(criteria instanceof PairNode) {
      visit(((PairNode)criteria).getLeft(), scope, options);
      visit(((PairNode)criteria).getRight(), scope, options);
      return;
    }

    ExtendedCriteria node = (ExtendedCriteria)criteria;
    ChildVisitor childVisitor = new ChildVisitor(this, errors, scope, options);
    childVisitor.e(node);

    if(!JoinUtils.a(node)) {
      return;
    }

    ExprList list = node.v();
    SourceSpan currentSpan = criteria.ad_();
    Expression combined = (Expression)list.get(list.size() - 1);
    // Folding runs from the right: for [e0, e1, e2], combined starts as e2, then becomes a(e1,
    // e2), then a(e0, a(e1, e2)). Under an outer join, a u() expression is first rebuilt.
    for(int k = list.size() - 1; k >= 1; --k) {
      Expression previous = (Expression)list.get(k - 1);
      boolean outerJoin = joinType == JoinType.LEFT || joinType == JoinType.RIGHT || joinType == JoinType.FULL;
      if(combined.u() && outerJoin)
        combined = Expression.b(combined).a();
      combined = NodeRewriter.a(previous, combined, joinType, false, false, null);
    }

    ExprList foldedList = new ExprList<>();
    foldedList.add(combined);
    node.b(foldedList);
    node.a(currentSpan);
  }
}
